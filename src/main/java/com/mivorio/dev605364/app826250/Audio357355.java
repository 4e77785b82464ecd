/*
 * Shows a playlist of audio tracks in a RecyclerView above a control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar, and drives playback by sending intents to
 * AudioService, which is bound while the activity is started. The playlist is either built at once
 * from four parallel resource arrays or loaded, expanded and saved as a JSON file by
 * Audio357355_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback changes from the service reach AudioServiceReceiver, which
 * updates the seek bar, times, title and buttons, and a BlinkTimer flashes the elapsed time while
 * paused. A long press on a row opens a context menu for track info, ringtone, notification or
 * alarm sound, and sharing; track info is fetched in the background behind a progress dialog.
 * Shuffle and repeat modes are stored in shared preferences and copied onto both the activity's
 * playlist and the service's.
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
 * Implements the adapter's row callbacks, so a tap on a PlaylistAdapter row lands in onItemClick
 * and a long press in onCreateItemContextMenu; refreshPlaylistView hands this activity to the
 * adapter for all three listener roles.
 */
public class Audio357355  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * One helper shared by every instance of this activity; isParentReachable is its only caller
   * here.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  /**
   * Request codes 1 to 3 go both to requestPermissions and into pendingRequestCode, and
   * onRequestPermissionsResult maps each back to a RingtoneManager type; 50 marks the return from
   * the write-settings screen in onActivityResult.
   */
  private static final int PERMISSION_REQUEST_STORAGE_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_STORAGE_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_STORAGE_ALARM = 3;
  private static final int PERMISSION_REQUEST_SYSTEM_SETTINGS = 50;
  /**
   * Dialog ids for showDialog: showing DIALOG_GETTING_TRACK_INFO starts the metadata fetch in
   * onPrepareDialog, and DIALOG_TRACK_INFO displays what fillTrackInfo stored.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context menu group ids; each menu item's id is the playlist index of the row, so
   * onContextItemSelected switches on the group and reads the track index from getItemId.
   */
  private static final int GROUP_ITEM_RINGTONE = 1;
  private static final int GROUP_ITEM_NOTIFICATION = 2;
  private static final int GROUP_ITEM_ALARM = 3;
  private static final int GROUP_ITEM_SHARE = 4;
  private static final int GROUP_ITEM_TRACK_INFO = 6;
  private static final int GROUP_ITEM_CACHE = 11;
  private static final int GROUP_ITEM_DOWNLOAD = 12;
  private static final int GROUP_ITEM_ABORT_DOWNLOAD = 13;
  private static final int GROUP_ITEM_PLAY_ONLINE = 14;
  private static final int GROUP_ITEM_PLAY_OFFLINE = 15;
  private static final int GROUP_ITEM_PAUSE = 16;
  private static final int GROUP_ITEM_STOP = 17;
  private static final int GROUP_ITEM_RESET = 18;
  private static final int GROUP_ITEM_DELETE_FROM_CACHE = 19;

  /**
   * -1 means no accent color chosen yet; onCreate replaces it with AccentColors.getDefault, and
   * the share actions use its name when no caption can be built.
   */
  int themeColor = -1;
  /**
   * Last text passed to setTrackTitle, kept even when the view is missing; it is compared with the
   * no_track string to decide whether a title should be replaced or blanked, and survives rotation
   * as "StatusText".
   */
  private String statusText;
  private PlayerType playerType = PlayerType.STREAM;
  private int toolbarColor;
  private View trackInfoView;
  private MenuItem refreshItem;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private Toast toast = null;
  /**
   * Hold the ringtone request across the asynchronous permission prompts and the settings screen;
   * -1 means nothing pending, and every grant, refusal or cancel path sets both back to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Starting tint values that applyThemeColors overwrites from the toolbar theme or the toolbar
   * swatch before the icons are normally tinted.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private boolean cacheServiceBound;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * True when the track arrays need expanding through the playlist manager; onStop then saves the
   * list and onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to start once the service and playlist are both present; refreshPlaylistView
   * and onServiceConnected each clear it after acting on it.
   */
  private boolean playFirstOnConnect;
  /**
   * needRefreshAction keeps the refresh item in the options menu; progressPending records that the
   * refresh progress was requested before the menu item existed, so onCreateOptionsMenu can replay
   * it.
   */
  private boolean needRefreshAction;
  private boolean progressPending;
  private boolean shareMenuEnabled = true;
  private boolean shareOptionEnabled = true;

  /**
   * Track info dialog contents, written by fillTrackInfo, read by onPrepareDialog and saved in
   * onSaveInstanceState so the dialog survives a rotation with its text and scroll position.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; non-null while a fetch is pending and saved as
   * "GettingTrackInfo", which onCreate treats as a dialog to restore.
   */
  AudioItem trackInfoItem;
  /**
   * The running fetch; cancelling the progress dialog or destroying the activity cancels it.
   */
  MetadataTask trackInfoTask;
  boolean showingTrackInfo;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
   */
  private boolean retainingInstance;
  private static boolean firstRun = true;

  protected RecyclerView recyclerView;

  private AudioService audioService;
  /**
   * serviceBinding is set as soon as bindService is called so onStart does not bind twice before
   * the connection arrives; serviceBound is set on connection, and onStop clears both after
   * unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager broadcastManager;

  private AudioCacheService cacheService;
  private CacheSyncTask cacheTask;
  private AudioCacheController serviceBindingHolder;

  /**
   * Per-type switches checked both when the context menu is built and again when an item is
   * chosen.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;

  private boolean blinkVisible = false;
  /**
   * Each tick toggles the elapsed-time view between visible and invisible, so the time flashes
   * while playback is paused; blinkVisible holds the state the next tick will apply.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      // The time view is looked up lazily by setCurrentTimeText, so before its first use there is
      // nothing to blink.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Created with the activity, so it runs posted work on the main thread; the track info listeners
   * use it to reach the dialogs from wherever they finish.
   */
  private final Handler handler = new Handler();
  /**
   * A stream URL whose metadata is not requested again; isNewTrackInfo compares against it, and it
   * is saved under "LastBad7Html". Being volatile, a write from any thread is seen by the next
   * read.
   */
  volatile String lastBadHtml;
  private int displayRotation = -1;
  /**
   * Track index from the starting intent's "AutoPlayTrack" extra; -1 means none. The first of
   * onServiceConnected or refreshPlaylistView that can act plays it and resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Builds the share caption. Example: title "Song", album "A", artist "B" gives "Song (A, B)"; if
   * isShareableUri() is true, the URL follows after a space. Without a title only the URL is used, and
   * with neither an empty string is formatted into listening_to.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String s = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        // Present fields follow in album, artist, year order joined by ", ". Example: no album,
        // artist "B", year "1999" gives "Song (B, 1999)".
        if (haveAlbum || haveArtist || haveYear) {
          title += " (";
          if (haveAlbum) {
            title += album;
            if (haveArtist) {
              title += ", " + artist;
            }
            if (haveYear) {
              title += ", " + year;
            }
          }
          else if (haveArtist) {
            title += artist;
            if (haveYear) {
              title += ", " + year;
            }
          }
          else if (haveYear) {
            title += year;
          }
          title += ")";
        }
        // The URL is added only for items whose URI counts as shareable, separated from the
        // caption by one space.
        if (item.isShareableUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        s = title;
      }
      else {
        // With no title the caption is just the URI, or stays empty when the URI is empty too.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          s = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, s);
  }

  /**
   * Runs when system settings may be written. With storage permission already granted it sets the
   * sound at once; otherwise it asks for WRITE_EXTERNAL_STORAGE, first through a confirm dialog
   * when the system says a rationale should be shown, and the answer arrives in
   * onRequestPermissionsResult under the same request code.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex)
  {
    // Stored before any prompt, because the dialog buttons and onRequestPermissionsResult run
    // later and only see these fields.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Reads the field at click time, which still holds the request code stored on
                // entry unless a later request replaced it.
                ActivityCompat.requestPermissions(Audio357355.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                break;
              // Any answer but OK drops the pending request, so no later result can act on it.
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        // Dismissing with back or an outside touch counts as a refusal.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request),
                clickListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
      }
    }
    else {
      // Permission has already been granted
      switch (requestCode) {
        // Each request code maps to one RingtoneManager type; an unknown code does nothing but
        // still clears the pending pair below.
        case PERMISSION_REQUEST_STORAGE_ALARM:
          setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        case PERMISSION_REQUEST_STORAGE_NOTIFICATION:
          setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_REQUEST_STORAGE_RINGTONE:
          setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
      }
      // The sound was handed off synchronously above, so nothing is left pending.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON list, passing the maximum age in
   * milliseconds; onCreate passes 0 while the track info dialog is being restored and 86400000 (24
   * hours) otherwise. The answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
   * starts an expansion instead.
   */
  private void startPlaylistLoad(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.action.LOAD", null,
            this, Audio357355_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio357355_playlist.json");
    loadIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Fills the fields read by onPrepareDialog. Only null or the StreamStatus.empty() instance
   * (compared by reference) count as no metadata; the server block is then empty and its row
   * hidden. Artist, album and year are always blank, so those rows stay hidden.
   */
  private static void fillTrackInfo(Audio357355 activity, AudioItem item, StreamStatus info)
  {
    String shoutcast;
    if ((info == null) || (info == StreamStatus.empty())) {
      activity.trackInfoTitle = item.title;
      shoutcast = "";
    }
    else {
      String lineSeparator = System.getProperty("line.separator");

      StringBuilder sb;
      sb = new StringBuilder();
      // When the server reports a song, it follows the track title after a blank line, e.g.
      // "Station", empty line, "Artist - Song"; otherwise the title stands alone.
      if (info.getSongTitle().length() > 0) {
        sb.append(item.title).append(lineSeparator).append(lineSeparator).append(info.getSongTitle());
      }
      else {
        sb.append(item.title);
      }

      activity.trackInfoTitle = sb.toString();
      sb.setLength(0);
      // A non-zero status selects the online text; the listener counts and bitrate follow, one per
      // line.
      sb.append(activity.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
      sb.append(lineSeparator);
      sb.append(activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
      sb.append(lineSeparator);
      sb.append(activity.getString(R.string.metadata_peak_listeners, info.peakListeners));
      sb.append(lineSeparator);
      sb.append(activity.getString(R.string.metadata_max_listeners, info.maxListeners));
      sb.append(lineSeparator);
      sb.append(activity.getString(R.string.metadata_bitrate, info.bitrate));

      shoutcast = sb.toString();
    }

    activity.trackInfoShoutcast = shoutcast;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoDescription = item.description;
  }

  /**
   * Clears the fetch state at once, then posts the UI work to handler so the dialogs are touched
   * on the main thread whichever thread the listener called from.
   */
  void showTrackInfoDialog(final AudioItem item, final StreamStatus info)
  {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // Removed rather than dismissed, so the next request builds the progress dialog again
          // from onCreateDialog.
          Audio357355.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(Audio357355.this, item, info);
          // New info always opens scrolled to the top; only a restored dialog keeps a saved scroll
          // position.
          Audio357355.this.trackInfoScrollY = 0;
          Audio357355.this.showingTrackInfo = true;
          Audio357355.this.showDialog(DIALOG_TRACK_INFO);
          Audio357355.this.isNewTrackInfo(item.uri);
        }
      });
    }
  }

  /**
   * Track info listener steps: the fetch is over, the dialog opens at the top, and no fetch is
   * pending any more.
   */
  static void resetTrackInfo(Audio357355 activity)
  {
    activity.trackInfoTask = null;
  }

  static void updateTrackInfo(Audio357355 activity)
  {
    activity.trackInfoScrollY = 0;
  }

  static void prepareTrackInfoDialog(Audio357355 activity)
  {
    activity.trackInfoItem = null;
  }

  /**
   * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any other mode
   * reset the shuffle drawable and tint it inactive.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode)
      {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the mode on the activity's list and on the service's list, shuffling each for SHUFFLE;
   * the service list is shuffled again only when there is no local list or hasSameOrder says the
   * orders differ, so a list shared by both is not shuffled twice. The mode is then saved and
   * shown.
   */
  private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Saved by enum name under PLAYLIST_MODE, which getShuffleMode reads back with valueOf;
        // commit writes before returning.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    // Menu selections pass null and stay silent; the toolbar button passes a message and gets a
    // toast.
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
   * active; OFF and any other mode show the plain drawable tinted inactive.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (mode)
      {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service receives the mode through setRepeatMode while the local list's field is set
   * directly; the mode is saved under REPEAT_MODE for getRepeatMode.
   */
  private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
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
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Both buttons share one listener that switches on the button id; the cancel listener covers
   * dismissal without a button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  /**
   * Shows pause only when the caller reports playing and the service is playing this activity's
   * list. Example: the service plays another list, so playing becomes false and play stays
   * visible. Both buttons are looked up once and cached.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    if (playing && isPlaylistPlaying()) {
      playing = true;
    }
    else {
      playing = false;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
  }

  /**
   * Resolves the cache file name to a path through the cache service and checks that it exists;
   * false when the service is not bound or the name is null or empty.
   */
  private static boolean isCachedFileOnDisk(Audio357355 activity, String filePath)
  {
    boolean onDisk = false;
    if ((activity.cacheService != null) && (filePath != null) && (filePath.length() > 0))
    {
      File file = new File(activity.cacheService.getFilePath(filePath));
      onDisk = file.exists();
    }
    return onDisk;
  }

  /**
   * True for a non-null URL different from lastBadHtml; a null URL counts as not new, which sends
   * onPrepareDialog straight to empty info.
   */
  private boolean isNewTrackInfo(String html)
  {
    return (html != null) && (!html.equals(lastBadHtml));
  }

  /**
   * Used when the app may not write system settings: the confirm dialog opens this app's
   * ACTION_MANAGE_WRITE_SETTINGS screen, and onActivityResult checks the result and goes on to
   * setRingtoneWithPermission with the stored pair.
   */
  private void setRingtoneWithPermissionRequest(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI points the settings screen at this app's own entry.
            intent.setData(Uri.parse("package:com.mivorio.dev605364.app826250"));
            startActivityForResult(intent, PERMISSION_REQUEST_SYSTEM_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  /**
   * Lines the freshly loaded srcPlaylist up with what the service is playing, then gives
   * srcPlaylist to the service. When the service list does not match the activity's current list
   * but is the same list as srcPlaylist, the service's index is copied; if that index is -1 or
   * names a different item than the service's current one, srcPlaylist is searched by item and
   * then by URI.
   */
  private static void syncPlaylistWithService(Audio357355 activity, Playlist srcPlaylist)
  {
    if ((activity.audioService != null) && (srcPlaylist != null))
    {
      Playlist servicePlaylist = activity.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.sync();

        if (!servicePlaylist.matches(activity.playlist))
        {
          if (!servicePlaylist.isSameAs(srcPlaylist)) {
            // The service is playing some other list, so it keeps that list and nothing is handed
            // over.
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())))
          {
            AudioItem item = activity.audioService.getCurrentItem();
            if (item != null) {
              index = srcPlaylist.indexOf(item);
              if (index == -1) {
                index = srcPlaylist.indexOfUri(item.uri);
              }
            }
            else {
              index = -1;
            }
          }

          // An index out of range, including -1 from a failed search, leaves srcPlaylist's own
          // index as it was.
          if (srcPlaylist.isValidIndex(index)) {
            srcPlaylist.setCurrentIndex(index);
          }
        }

        // srcPlaylist takes the service's state, which savePlaybackState later stores by name.
        srcPlaylist.playerState = activity.audioService.getState();
      }
      // This also runs when the service had no playlist, so such a service still receives the
      // list. startPosition goes back to 0, as it does wherever a list is handed over.
      activity.audioService.setPlaylist(srcPlaylist);
      activity.audioService.startPosition = 0;
    }
  }

  /**
   * A single Toast object is reused, its text replaced for each message; null or empty messages
   * show nothing.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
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
   * A textColor of -1 means take the toolbar theme's primary text color; any other value is used
   * as the active color. The inactive color is the theme's secondary text color derived from it,
   * or equals the active color when the theme attribute is missing. Controls get the active tint,
   * while shuffle and repeat get the inactive tint until their update methods retint them by mode.
   */
  private void applyThemeColors(int textColor)
  {
    // If the theme attribute is also missing, activeColor keeps its previous value.
    if (textColor == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
        activeColor = textColor;
      }
    }
    else {
      activeColor = textColor;
    }

    inactiveColor = activeColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
    }

    ImageView playImg = (ImageView) findViewById(R.id.play);
    if (playImg != null) {
      playImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImg = (ImageView) findViewById(R.id.pause);
    if (pauseImg != null) {
      pauseImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleTV = (TextView) findViewById(R.id.track_title);
    if (titleTV != null) {
      titleTV.setTextColor(activeColor);
    }

    TextView elapsedTV = (TextView) findViewById(R.id.time_current);
    if (elapsedTV != null) {
      elapsedTV.setTextColor(activeColor);
    }

    ImageView prevBtn = (ImageView) findViewById(R.id.prev);
    if (prevBtn != null) {
      prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextBtn = (ImageView) findViewById(R.id.next);
    if (nextBtn != null) {
      nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleBtn != null) {
      shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatBtn != null) {
      repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTV = (TextView) findViewById(R.id.time_total);
    if (totalTV != null)
      totalTV.setTextColor(activeColor);
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and, for a ringtone, that the device has telephony; each failure
   * shows a long toast. On success SetRingtoneService receives the item, the playlist folder and
   * the type.
   */
  private void setTrackAsRingtone(int trackIndex, int ringtoneType)
  {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      // getSoundTypeName throws for types other than the three RingtoneManager ones, and every
      // caller here passes one of those three.
      String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;
    if (playlist != null)
    {
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }
      if (item != null)
      {
        if (item.type.isLiveStream()) {
          String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          return;
        }
        // hasPhoneService is also true when no TelephonyManager is available, so only a reported
        // PHONE_TYPE_NONE blocks a ringtone.
        if ((hasPhoneService() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        Intent setRintoneIntent = new Intent(this, SetRingtoneService.class);
        setRintoneIntent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_ITEM", item);
        setRintoneIntent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRintoneIntent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRintoneIntent);
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The view is looked up once and cached; onStop does not clear this one.
   */
  private void setTotalTimeText(String value)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
      totalTimeView.setText(value);
  }

  /**
   * Moves the local cursor, then, if the adapter has the row and a service is known, hands the
   * list to the service starting at position 0 with auto-resume off and starts it with the play
   * action and TRACK_INDEX. With no binding yet it binds with the same intent and
   * onServiceConnected refreshes the UI; otherwise the UI refreshes now.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing the cached title view makes refreshPlaybackUi see null and take the service's
      // now-playing text.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  private void setCurrentTimeText(String value)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
      currentTimeView.setText(value);
  }

  /**
   * Always "audio_event".
   */
  private static String getEventKey()
  {
    return ("Audio").toLowerCase() + "_event";
  }

  /**
   * Any value other than the three RingtoneManager types throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    String s;
    switch (soundType)
    {
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
      case RingtoneManager.TYPE_ALARM:
        s = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        s = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        s = getString(R.string.ringtone);
        break;
    }
    return s;
  }

  /**
   * statusText is updated even when the view is missing, so later checks against no_track see the
   * last requested title.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * The manager takes its starting playlist through the static setPlaylist before the
   * service runs, so modes and class name must be set on it first. Tracks come from the four
   * parallel resource arrays and are saved to the same JSON file after expanding.
   */
  private void startPlaylistExpand()
  {
    Intent startIntent = new Intent("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio357355_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio357355/playlist_826250_605364_357355";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    // Same id as the list built directly in onCreate, so both routes produce lists with one id.
    expander.id = getClass().getName();
    Audio357355_PlaylistManager.setPlaylist(expander.build());

    startIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio357355_track_files);
    startIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio357355_track_titles);
    startIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio357355_track_descriptions);
    startIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio357355_track_types);
    startIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio357355_playlist.json");
    startIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(startIntent);

    // The refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
    showRefreshAction();
  }

  /**
   * Creates the adapter on the first call and swaps its playlist afterwards, restores the saved
   * scroll row, then handles pending auto-play. A track starts only when the service is stopped,
   * or paused on a different list; either way the request is consumed. Example: autoPlayTrack 2
   * with the service paused on this same list leaves it paused and resets autoPlayTrack to -1.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null) {
      return;
    }

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio357355);
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    // getPreferences is this activity's private file, separate from getPrefs, and holds
    // "listIndex" written by savePlaybackState.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null)
    {
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean canPlay = playlist.isSameAs(audioService.getPlaylist());
          if ((audioService.isStopped()) || ((audioService.isPaused()) && !canPlay)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          playFirstOnConnect = false;
        }
        else if (playFirstOnConnect) {
          boolean canPlay = playlist.isSameAs(audioService.getPlaylist());
          if ((audioService.isStopped()) || ((audioService.isPaused()) && !canPlay)) {
            playTrack(0);
          }
          playFirstOnConnect = false;
        }
      }
    }
  }

  /**
   * Holds PLAYLIST_MODE and REPEAT_MODE across launches.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev605364.app826250.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * With preferences available the stored name wins, defaulting to OFF; a stored name that is not
   * a constant makes valueOf throw. The fallback to the playlist, then the service, then OFF runs
   * only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
              Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        }
        else
          repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same rules as getRepeatMode, with SEQUENTIAL as the default and last fallback.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
              Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else {
        if (audioService != null) {
          mode = audioService.getShuffleMode();
        }
        else
          mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
   * player state name and current index; nothing is written before the layout manager exists.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only while bound to a service whose list isSameAs this activity's; it gates seeking,
   * previous and next, and every broadcast AudioServiceReceiver handles.
   */
  private boolean isPlaylistPlaying()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Before API 23 there is no separate write-settings grant, so the answer is true.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * True when the device reports any phone type, and also when no TelephonyManager is returned.
   */
  private boolean hasPhoneService()
  {
    boolean isPhone = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      isPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return isPhone;
  }

  /**
   * If the menu is not built yet, the request is remembered in progressPending and replayed by
   * onCreateOptionsMenu.
   */
  private void showRefreshAction()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressPending = false;
    }
    else progressPending = true;
  }

  private void hideRefreshAction()
  {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressPending = false;
  }

  /**
   * Looks the seek bar up again on every call. While the service plays this list and is prepared
   * it sets max and progress from duration and position, shows both times, refreshes a blank or
   * no_track title, and while playing schedules progressRunnable one second later. Otherwise it
   * resets everything to 0:00 and no_track, stops the blink and redraws the rows.
   */
  private void refreshPlaybackUi()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlaylistPlaying()))
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // Example: after playTrack clears trackTitleView, the title is taken from the service's
          // now-playing text.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          String value;
          int position = audioService.getPosition();
          // The service reports -1 when it has no position, shown as progress 0 and "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            value = TimeFormatter.format(position);
          }
          else {
            seekBar.setProgress(0);
            value = "0:00";
          }

          setCurrentTimeText(value);
          int duration = audioService.getDuration();
          value = duration != -1 ? TimeFormatter.format(duration) : "0:00";
          setTotalTimeText(value);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags act; seeking reaches the service only for this activity's list,
            // while the elapsed text follows the thumb either way.
            if ((fromUser) && (audioService != null)) {
              if (isPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The manager reads the list set through setPlaylist, so it must be set before
   * startService.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.action.SAVE", null,
            this, Audio357355_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio357355_playlist.json");
    Audio357355_PlaylistManager.setPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Visibility is restored because a blink may stop in its hidden half.
   */
  private void stopBlink()
  {
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Heading, separator line and text are shown together only for a non-empty value and hidden
   * together otherwise; an empty value leaves the old text in the hidden view. fillTrackInfo sets
   * artist, album and year to "", so those rows stay hidden.
   */
  private void showTrackInfoField(int headingId, int lineId, int textId, String value)
  {
    View heading = trackInfoView.findViewById(headingId);
    View line = trackInfoView.findViewById(lineId);
    TextView text = (TextView) trackInfoView.findViewById(textId);
    boolean visible = (value != null) && (value.length() > 0);
    if (heading != null) {
      heading.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    if (line != null) {
      line.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    if (text != null) {
      if (visible) {
        text.setText(value);
      }
      text.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void onItemClick(int index)
  {
    // Negative indices are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the menu only for a valid index. Each item's id is the row index; the ringtone entry
   * also needs telephony, and the header falls back to a generic title when the row has no item.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if ((playlist != null) && (playlist.isValidIndex(index)))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(GROUP_ITEM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneMenuEnabled) && (hasPhoneService()))
      {
        menu.add(GROUP_ITEM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled)
      {
        menu.add(GROUP_ITEM_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled)
      {
        menu.add(GROUP_ITEM_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(GROUP_ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * This override and the ones below configure MivorioActivity: analytics title and type, no
   * custom window color, toolbar on, and parent class names taken from a resource array.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio357355_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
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
  protected boolean isParentReachable() {
    // Delegates to the shared helper with the "material" key.
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * On return from the write-settings screen the ringtone request continues only if writing is now
   * allowed and a request is still pending; the storage permission check then happens in
   * setRingtoneWithPermission. A refusal clears the pending pair.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode) {
      case PERMISSION_REQUEST_SYSTEM_SETTINGS:
        if (canWriteSettings())
        {
          if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
            setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        }
        else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int viewId = view.getId();
      // Play hands the local list to the service and starts it at the list's current index, or 0
      // without a list.
      if (viewId == R.id.play) {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.prev) {
        // When the service plays this list the step goes to the service; otherwise only the local
        // cursor moves and the rows are redrawn to show it.
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        // Toggles between SEQUENTIAL and SHUFFLE, based on the saved mode rather than the list's
        // field.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat)
      {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new mode.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * The row index comes from the item id; -1 and unknown groups go to super. Every known group
   * returns true, even when its checks let nothing happen.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index != -1) {
      switch (item.getGroupId()) {

        // Only records the item and shows the progress dialog; onPrepareDialog starts the fetch.
        case GROUP_ITEM_TRACK_INFO:
          if (playlist != null)
          {
            AudioItem ai = playlist.getItem(index);
            if (ai != null)
            {
              ai.type.isLiveStream();
              trackInfoItem = ai;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        case GROUP_ITEM_RINGTONE:
          if (ringtoneMenuEnabled) {
            // Writing system settings is settled first; setRingtoneWithPermission then settles
            // storage permission. The notification and alarm cases below follow the same two
            // steps.
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_REQUEST_STORAGE_RINGTONE, index);
            }
            else {
              setRingtoneWithPermissionRequest(PERMISSION_REQUEST_STORAGE_RINGTONE, index);
            }
          }
          break;
        case GROUP_ITEM_NOTIFICATION:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_REQUEST_STORAGE_NOTIFICATION, index);
            }
            else {
              setRingtoneWithPermissionRequest(PERMISSION_REQUEST_STORAGE_NOTIFICATION, index);
            }
          }
          break;
        case GROUP_ITEM_ALARM:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(PERMISSION_REQUEST_STORAGE_ALARM, index);
            }
            else {
              setRingtoneWithPermissionRequest(PERMISSION_REQUEST_STORAGE_ALARM, index);
            }
          }
          break;
        case GROUP_ITEM_SHARE:
          if (shareMenuEnabled) {
            Intent shareIntent = null;
            if (playlist != null)
            {
              AudioItem ai = playlist.getItem(index);
              if (ai != null) {
                // When the caption comes out empty, the accent color's name fills the listening_to
                // text instead.
                String text = getNowPlayingText(ai);
                String playCaption = text.length() == 0
                        ? getString(R.string.listening_to, AccentColors.getName(this, themeColor)) : text;

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playCaption);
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
        // For a cacheable, non-live item the cache service gets a PendingIntent that would start
        // AudioService playing this index, with the playlist id, manager prefix, optional title
        // and a pending load intent for the JSON list. Request codes from IdGenerator keep each
        // PendingIntent separate.
        case GROUP_ITEM_CACHE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
            {
              int notificationId = IdGenerator.nextId();

              String title = audioItem.title;
              Intent intent = new Intent("com.mivorio.dev605364.app826250.audio.action.PLAY", null, this, AudioService.class);
              intent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", index);
              intent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
              if (playlist != null) {
                intent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_ID", playlist.id);
              }
              intent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio357355_PlaylistManager.getNamePrefix());
              if ((title != null) && (!title.isEmpty())) {
                intent.putExtra("com.mivorio.dev605364.app826250.extra.TITLE", title);
              }
              Intent loadIntent = Audio357355_PlaylistManager.createLoadIntent(this, "Audio357355_playlist.json");
              intent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

              final PendingIntent notificationIntent = PendingIntent.getService(this, notificationId, intent, 0);
              if (notificationIntent != null)
              {
                // A bound cache service is called directly; otherwise it is started with the
                // DOWNLOAD action, AUTOPLAY true and the same PendingIntent.
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, true, notificationIntent);
                }
                else {
                  Intent startIntent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  startIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", audioItem.uri);
                  startIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", true);
                  startIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY_INTENT", notificationIntent);
                  startService(startIntent);
                }
                getEventKey();
                getActivityTitleForAnalytics();
              }
              else
              {
                // Without a PendingIntent nothing is downloaded and the toast explains why.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
          }
          break;

        // Same download path as the cache case, but without a play intent and with AUTOPLAY false.
        case GROUP_ITEM_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
            {
              if (cacheService != null) {
                cacheService.download(audioItem.uri);
              }
              else {
                Intent startIntent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                startIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", audioItem.uri);
                startIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", false);
                startService(startIntent);
              }
            }
          }
          break;

        // Cancelling needs a bound cache service; without one nothing happens.
        case GROUP_ITEM_ABORT_DOWNLOAD:
          if ((playlist != null) && (cacheService != null)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        // Deletes through a bound service, or starts the service with the DELETE action.
        case GROUP_ITEM_DELETE_FROM_CACHE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteFromCache(audioItem.uri);
              }
              else {
                Intent startIntent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                startIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", audioItem.uri);
                startService(startIntent);
              }
            }
          }
          break;
        // Both play entries start the track the same way as a tap on the row.
        case GROUP_ITEM_PLAY_ONLINE:
        case GROUP_ITEM_PLAY_OFFLINE:
          playTrack(index);
          getEventKey();
          getActivityTitleForAnalytics();
          break;
        case GROUP_ITEM_PAUSE:
          // Acts only when the service plays this list and the row is its current track; other
          // rows are ignored.
          if ((audioService != null) && (playlist != null)) {
            if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
            {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case GROUP_ITEM_STOP:
          if ((audioService != null) && (playlist != null)) {
            if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
            {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        // For the current track of the service's list this seeks to 0 and clears the cached
        // position; for any other row only the cached position is cleared, and only with a bound
        // cache service. Rows are redrawn only if something changed.
        case GROUP_ITEM_RESET:
          if ((audioService != null) && (playlist != null)) {
            boolean handled = false;
            if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
            {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setPosition(playlist.getUri(index), 0);
              }
              handled = true;
            }
            else if (cacheService != null) {
              cacheService.setPosition(playlist.getUri(index), 0);
              handled = true;
            }

            if (handled) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Order: inflate the control bar, wire the buttons, set up the list, restore saved dialog and
   * title state, read the auto-play request, then pick the playlist source. If the manager is idle
   * the list is either loaded through it or built directly from the arrays; if it is busy, its
   * broadcast will deliver the list. Volume stream, ad, display rotation and theme colors come
   * last.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio357355_activity_title);

    // A local flag, also true when a fetch was in flight, so restoring either dialog asks for a
    // fresh load.
    boolean showingTrackInfo = false;
    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    if (controls != null){
      controls.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, which keeps the id the inflated layout gives its root.
      controls.setInflatedId(-1);
      View inflated = controls.inflate();
      if (inflated == null){
        controls.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The recycler view is expected in the layout and is used without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AccentColors.getDefault(this);
    }

    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = this.showingTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        showingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restored before the service connects, so refreshPlaybackUi keeps the title.
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent startingIntent = getIntent();
    if (startingIntent != null) {
      autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
      startingIntent.getBooleanExtra("fromNotification", false);
    }
    playFirstOnConnect = false;
    if (!Audio357355_PlaylistManager.isLoadingOrExpanding(this)) {

      playlistExpandable = Playlist.isExpandable(this, R.array.Audio357355_track_types, R.array.Audio357355_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A maximum age of 0 while a track info dialog is being restored, 86400000 ms otherwise.
        startPlaylistLoad((this.showingTrackInfo) || (showingTrackInfo) ? 0L : 86400000L);
      }
      else {
        // A list that needs no expansion is built synchronously from the four arrays without the
        // manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio357355/playlist_826250_605364_357355";
        Playlist.PlaylistExpander filesExpander = expander.addTracks(this, R.array.Audio357355_track_files,
                R.array.Audio357355_track_titles, R.array.Audio357355_track_descriptions,
                R.array.Audio357355_track_types);
        filesExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        filesExpander.shuffleMode = getShuffleMode();
        filesExpander.repeatMode = getRepeatMode();
        filesExpander.id = getClass().getName();
        playlist = filesExpander.build();
        refreshPlaylistView();
      }
    }
    else {
      // On a fresh start the flags are recomputed; after a rotation the saved values stand.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio357355_track_types, R.array.Audio357355_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio357355_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display disp = wm.getDefaultDisplay();
    if (disp != null) {
      displayRotation = disp.getRotation();
    }

    applyThemeColors(-1);
  }

  /**
   * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState;
   * OK or cancel clears showingTrackInfo. Cancelling the progress dialog cancels any running
   * fetch, clears the item and removes the dialog so it is rebuilt next time.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });

        return builder.create();
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return dialog;
    }

    return super.onCreateDialog(id);
  }

  /**
   * When sharing is on, the share item is always shown in the toolbar with its icon; otherwise it
   * is removed. The refresh item stays only when needRefreshAction is set, and a pending progress
   * request is replayed once it exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareOptionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending)
        showRefreshAction();
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a pending fetch and drops the service reference; unbinding happened in onStop.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Share uses the service's now-playing text plus the current item's URI when the service is
   * prepared, otherwise the local current item, otherwise the accent color name. Repeat items act
   * only with a playlist; the shuffle items leave handled false, so super decides their return
   * value. Refresh saves the scroll state and starts an expansion.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.share:
        handled = true;
        String shareText = "";
        if ((audioService != null) && (audioService.isPrepared()))
        {
          String title = audioService.getNowPlayingText();
          // A no_track title is not shared as a caption.
          if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && (audioItem.isShareableUri()))
          {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + audioItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          shareText = getNowPlayingText(playlist.getCurrentItem());
        }
        String shareMessage = shareText.length() == 0 ? getString(R.string.listening_to, AccentColors.getName(this, themeColor)) : shareText;
        Intent aIntent = new Intent(Intent.ACTION_SEND);
        aIntent.setType("text/plain");
        aIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(aIntent);

        break;
      case R.id.shuffle_mode_off:
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.stop:
        handled = true;
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.refresh:
        handled = true;
        savePlaybackState();
        startPlaylistExpand();
        getEventKey();
        getActivityTitleForAnalytics();
        break;
    }

    if (!handled)
    {
      if (!super.onOptionsItemSelected(item))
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
    savePlaybackState();
    this.retainingInstance = false;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onPrepareDialog(final int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      default:
        break;
      case DIALOG_TRACK_INFO:
        // Fields fill only while showingTrackInfo is set; an empty title shows track_has_no_title.
        if ((showingTrackInfo) && (trackInfoView != null)) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
          }
          showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
          showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
          showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
          showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
          showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
          // restore the scroll position once the description is laid out
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)
                  && (trackInfoView.findViewById(R.id.description_text) != null)) {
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
        break;
      // The fetch starts when the progress dialog is prepared. Streams are queried unless the URL
      // equals lastBadHtml; assets are read through a file descriptor; other files are read by
      // URL. Every path ends in the track info dialog, with empty info when nothing was read.
      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem ai = trackInfoItem;
        if (ai != null) {
          if (ai.type.isLiveStream())
          {
            if (isNewTrackInfo(ai.uri)) {
              trackInfoItem = ai;
              MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio357355$TrackInfoDownloadListener(this, ai));
              trackInfoTask = fetchTask;
              fetchTask.execute(new String[]{ai.uri});
            }
            else {
              showTrackInfoDialog(ai, StreamStatus.empty());
            }
          }
          else {
            trackInfoItem = ai;
            TrackInfoListener infoHandler = new Audio357355$TrackInfoLoadedListener(this, ai);
            // Assets are opened relative to the playlist folder when it is non-empty. Example:
            // folder "music" and URI "a.mp3" open "music/a.mp3".
            if (ai.isAsset()) {
              AssetMetadataTask amTask = new AssetMetadataTask(infoHandler);
              this.trackInfoTask = amTask;

              try {
                String audioAssetPath = ai.uri;
                String folder = playlist != null ? playlist.folder : null;
                if ((folder != null) && (!"".equals(folder))) {
                  audioAssetPath = folder + "/" + audioAssetPath;
                }
                amTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioAssetPath)});
                // Returns once the task is running, skipping the failure branch below.
                return;
              }
              catch (IOException e) {
                // If the asset cannot be opened, the fetch state is cleared and the info dialog is
                // posted for the item.
                e.printStackTrace();

                this.trackInfoTask = null;
                this.trackInfoItem = null;
                if (handler != null)
                {
                  handler.post(new Audio357355$ShowTrackInfoRunnable(this, ai));
                }
              }
            } else {
              StreamInfoTask infoTask = new StreamInfoTask(infoHandler);
              trackInfoTask = infoTask;
              infoTask.execute(new String[]{ai.uri});
            }
          }
        }
        else if (handler != null) {
          // No item to fetch, so the progress dialog is closed with an error toast.
          handler.post(new Audio357355$TrackInfoFailedRunnable(this));
        }
        break;
    }
  }

  /**
   * Checks the submenu items that match the saved shuffle and repeat modes each time the menu is
   * prepared.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }

    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }

        MenuItem item = subMenu.findItem(id);
        if (item != null)
          item.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * A grant sets the stored track as the matching sound; a refusal does nothing; unknown codes go
   * to super. The pending pair is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case PERMISSION_REQUEST_STORAGE_ALARM:
        if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      case PERMISSION_REQUEST_STORAGE_NOTIFICATION:
        if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERMISSION_REQUEST_STORAGE_RINGTONE:
        if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only for expandable lists: an EXPANDED status starts a new expansion, SAVED starts a load
    // with a 24-hour maximum age, and other statuses do nothing.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus plStatus = Audio357355_PlaylistManager.getStatus(this);
      if (plStatus == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      }
      else if (plStatus == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being kept for a configuration change; onPause resets it.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view and saved only while the info dialog
    // shows.
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds with the START action unless bound or already binding, registers each of the three local
   * receivers once (onStop unregisters and nulls them), and shows the idle state until the service
   * connects.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceBinding)) {
      serviceBinding = true;
      Intent playIntent = new Intent("com.mivorio.dev605364.app826250.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
      bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev605364.app826250.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    refreshPlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Saves the list unless the manager is already saving or expanding it.
    if ((playlistExpandable) && (!Audio357355_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Clearing both flags lets the next onStart bind again.
    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so they are looked up again; progressRunnable returns early while
    // seekBar is null.
    trackTitleView = null;
    seekBar = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    hideRefreshAction();
  }

  /**
   * -1 means no swatch color: the control bar keeps its background, and a -1 text color makes
   * applyThemeColors fall back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int topSwatchColor, int textSwatchColor)
  {
    if (topSwatchColor != -1) {
      toolbarColor = topSwatchColor;
      LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
      if (llControls != null) {
        llControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textSwatchColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * On connection the service is read through the binder's serviceRef and the UI refreshed, with
   * the blink started when paused on this list. A non-empty service list that isSameAs the local
   * one replaces it, so activity and service share one object; an empty or missing one receives
   * the local list. A differing non-empty list is left alone. Pending auto-play runs last.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();

      if ((audioService != null) && (isPlaylistPlaying())) {
        AudioService.PlaybackState playbackState = audioService.getState();
        if (playbackState == AudioService.PlaybackState.Paused)
        {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }

      }

      if ((playlist != null) && (audioService != null))
      {
        Playlist serviceList = audioService.getPlaylist();
        if ((serviceList != null) && (serviceList.size() != 0)) {
          if (playlist.isSameAs(serviceList)) {
            Audio357355.this.playlist = serviceList;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstOnConnect = false;
        } else if (playFirstOnConnect) {
          playTrack(0);
          playFirstOnConnect = false;
        }
      }

      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag changes; audioService keeps its reference.
      serviceBound = false;
    }
  };

  /**
   * After connecting, the cache service is pointed at audio_cache.dat and given this activity's
   * own cache file name through mergeAndDelete.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;

      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio357355_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      serviceBindingHolder = null;
    }
  };

  /**
   * Updates progress and elapsed time, then reschedules itself one second later only while the
   * service is playing, so the loop ends on pause or stop.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if ((audioService == null) || (seekBar == null)) {
        return;
      }
      int pos = audioService.getPosition();
      if (pos != -1) {
        seekBar.setProgress(pos);
        String posStr = TimeFormatter.format(pos);
        setCurrentTimeText(posStr);
      }
      else {
        seekBar.setProgress(pos);
        String posStr = "0:00";
        setCurrentTimeText(posStr);
      }
      if (audioService.isPlaying())
        seekBar.postDelayed(progressRunnable, 1000L);
    }
  };

  /**
   * LOADED and EXPANDED apply the new list with the saved modes, sync it with the service and
   * redraw; LOADED also saves it back and refreshes the playback UI. NOT_LOADED starts an
   * expansion, SAVED is ignored, and an ERROR with ERROR_EXPANDING hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        // Worked out before the list is replaced, because it compares the service's list with the
        // old local list; it is true when the service has no list or had this one.
        boolean startPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                || audioService.getPlaylist().isSameAs(Audio357355.this.playlist));
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        Playlist newList = Audio357355_PlaylistManager.getPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          Audio357355.syncPlaylistWithService(Audio357355.this, playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          if (startPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();
          if ((audioService != null) && (isPlaylistPlaying())) {
            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Paused)
            {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        startPlaylistExpand();
      }
      else if ("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean startPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                || audioService.getPlaylist().isSameAs(Audio357355.this.playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newList = Audio357355_PlaylistManager.getPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          Audio357355.syncPlaylistWithService(Audio357355.this, playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (startPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshAction();
      }
      else if (!"com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        if ("com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.broadcast.ERROR".equals(action)) {
          String status = intent.getStringExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS");
          if (status != null) {
            // The status extra holds a PlaylistStatus name.
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch (playlistStatus) {
              case ERROR_SAVING:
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
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev605364.app826250.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Every broadcast is ignored unless the service is playing this activity's list. State changes
   * drive buttons, blink, title and seek bar; position changes move the seek bar; now-playing text
   * replaces the title; errors show their message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistPlaying()) {
        return;
      }
      if ("com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED".equals(action)) {
        // The state arrives as an enum name in the STATE extra.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(
                intent.getStringExtra("com.mivorio.dev605364.app826250.extra.STATE"));
        intent.getIntExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
        switch (playbackState) {
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          case Stopped:
            // onStop clears seekBar, so it is looked up again before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlink();
            // A real title is blanked on stop, while no_track is left as it is.
            if ((statusText != null) &&
                    (!statusText.equals(getString(R.string.no_track))))
            {
              setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev605364.app826250.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String posStr = TimeFormatter.format(position);
          setCurrentTimeText(posStr);
        }
      }
      else if ("com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track; text arriving while the service is stopped and a real title
        // is shown becomes "".
        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
          nowPlaying = getString(R.string.no_track);
        }
        else if ((audioService != null)
                && (audioService.getState() == AudioService.PlaybackState.Stopped)
                && (statusText != null)
                && (!statusText.equals(getString(R.string.no_track))))
        {
          nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
      }
      else if ("com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev605364.app826250.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Reconciles cache records with files and playback for each item that has a download record. A
   * cached flag is cleared when no file is found, and since files are checked only on Wi-Fi, every
   * cached flag is cleared when Wi-Fi is not connected. DOWNLOADED entries become cached if the
   * file exists, else NONE. Queued cacheable non-live items are downloaded while connected, and
   * PLAYING or STREAMING entries other than the current playing item become STOPPED.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object>
  {
    Audio357355 activity;

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected Object doInBackground(Object[] objects)
    {
      boolean sync = false;
      if ((activity.playlist != null) && (activity.cacheService != null)) {
        boolean cacheEnabled = NetworkUtils.isWifiConnected();
        boolean autoDownloadEnabled = NetworkUtils.isConnected();
        boolean isPlaying = false;
        if (activity.audioService != null) {
          isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When this list is not the service's, the current item is AudioItem.empty(), so no row
          // counts as current.
          AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);

              if (activity.cacheService.isDownloaded(url)) {
                CacheItem entry = activity.cacheService.getCacheItem(url);
                if (entry.cached) {
                  boolean foundFile = false;
                  if (cacheEnabled) {
                    foundFile = isCachedFileOnDisk(activity, entry.fileName);
                  }

                  if (!foundFile) {
                    activity.cacheService.setCachedFlag(url, false);
                    sync = true;
                  }
                }
                else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isCached = false;
                  if (cacheEnabled) {
                    isCached = isCachedFileOnDisk(activity, entry.fileName);
                  }

                  if (isCached)
                    activity.cacheService.setCachedFlag(url, true);
                  else {
                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                  }
                  sync = true;
                }

                CacheItem.CacheState state = entry.state;
                if ((autoDownloadEnabled) && (state == CacheItem.CacheState.QUEUED)) {
                  if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                    activity.cacheService.download(item.uri);
                  }

                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isPlaying) || (!isCurrent)))
                {
                  activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                  sync = true;
                }
              }
              // The current row of the playing list takes STREAMING, PLAYING or PAUSED from the
              // service.
              if (isPlaying) {
                if ((isCurrent) && (isPlaying))
                {
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming())
                      activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                    else
                      activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                    sync = true;
                  }
                  else if (activity.audioService.isPaused()) {
                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                    sync = true;
                  }
                }
              }
            }
          }
        }
        else {
          // Without a service only the file checks run.
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.isDownloaded(url)) {
                CacheItem entry = activity.cacheService.getCacheItem(url);
                if (entry.cached) {
                  boolean foundFile = false;
                  if (cacheEnabled) {
                    foundFile = isCachedFileOnDisk(activity, entry.fileName);
                  }

                  if (!foundFile)
                  {
                    activity.cacheService.setCachedFlag(url, false);
                    sync = true;
                  }

                }
                else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isCached = false;
                  if (cacheEnabled) {
                    isCached = isCachedFileOnDisk(activity, entry.fileName);
                  }

                  if (isCached)
                    activity.cacheService.setCachedFlag(url, true);
                  else {
                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                  }
                  sync = true;
                }
              }
            }
          }
        }
      }

      // true when any record changed, which tells onPostExecute to redraw.
      return new Boolean(sync);
    }

    @Override
    protected void onPostExecute(Object result)
    {
      // A cancelled task leaves the list alone even if records changed.
      boolean sync = ((Boolean)result).booleanValue();
      if ((!isCancelled()) && (sync) &&
              (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
