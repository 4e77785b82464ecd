/*
 * Displays a list of audio tracks with music controls and keeps that list in step with a playback
 * service, a cache service and a playlist manager service. onCreate either asks
 * Audio360065_PlaylistManager to load the saved playlist or builds one from resource arrays.
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts then replace the playlist field, push it to
 * AudioService through syncServicePlaylist and redraw the rows through refreshList. onStart binds
 * AudioService and registers three local broadcast receivers, and onStop undoes both, so the two
 * methods must stay paired. Context-menu actions such as ringtones, sharing, downloads and track
 * info carry their target across permission prompts and dialogs in fields like pendingRequestCode,
 * pendingTrackIndex and pendingTrackInfoItem.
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

// Generated code to display & search audio notes

public class Audio360065
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * Used to decide whether the parent activity is reachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * background color of the music controls, taken from the toolbar swatch
     */
    private int toolbarColor;

    /**
     * The analytics title is the same localized string resource that onCreate passes to
     * setToolbarTitle, so renaming the activity in resources changes both together.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio360065_activity_title);
    }

    /**
     * A fixed type label; buildEventName lowercases the same literal on its own to produce
     * "audio_event", so the two must be changed together to stay consistent.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * request codes used when asking for permission to write to external storage
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes go out through requestPermissions and return in onRequestPermissionsResult,
     * whose switch maps each one to a RingtoneManager type. They must stay distinct from
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE (50), which returns through onActivityResult instead
     * and re-enters the ringtone flow from there.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * dialog ids
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids live in their own number space, separate from request codes and menu groups, so
     * sharing the value 2 with REQUEST_SET_NOTIFICATION_SOUND causes no clash. Showing
     * DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch, because onPrepareDialog launches
     * the task for pendingTrackInfoItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * context menu groups
     */
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Each group id goes into the groupId slot of a context menu item, while the item id slot
     * carries the row position; onContextItemSelected reads both back to pick the action and the
     * track.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    private static final int GROUP_SHOW_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_QUEUE_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_CLEAR_CACHE = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Used to differentiate set ringtone from set alarm & notification sound while
     * waiting for permission. Set when set ringtone is invoked, used when permission
     * has been granted.
     */
    private int pendingRequestCode = -1;

    /**
     * The track to use as ringtone, alarm or notification sound while
     * waiting for permission. Set when set ringtone is invoked, used when permission
     * has been granted.
     */
    private int pendingTrackIndex = -1;

    /**
     * The text shown as the track title
     */
    private String statusText;

    /**
     * Message receiver for status from audio service
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Message receiver for status of settings we changed when setting ringtones
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Message receiver for status from our playlist manager
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Used to send & receive local broadcasts
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The resource id of the icon used for this activity
     */
    int appIconId = -1;

    /**
     * the async task that syncs the cache state with the playlist
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The display for track info
     */
    private View trackInfoView;

    /**
     * The current scroll position of the track description
     */
    int trackInfoScrollY;

    /**
     * The title describing the current track
     */
    String trackInfoTitle;

    /**
     * The album containing the current track.
     */
    String trackInfoAlbum;

    /**
     * The artist of the current track.
     */
    String trackInfoArtist;

    /**
     * The year the current track was produced.
     */
    String trackInfoYear;

    /**
     * Stats for a shoutcast stream.
     */
    String trackInfoShoutcast;

    /**
     * The track-specific description for the current track
     */
    String trackInfoDescription;

    /**
     * Will hold track we're currently getting info about...set to null when we're not actively getting info
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The async task used for getting track info
     */
    MetadataTask metadataTask;

    /**
     * Track info listener steps: the fetch is over, the dialog opens at the top, and no item is
     * pending any more.
     */
    void closeCurrentTrackInfoCursor() {
        // Clearing only the reference does not stop a running task; it means onDestroy and the
        // progress dialog's cancel listener no longer see a task to cancel.
        metadataTask = null;
    }

    void updateLongTrackInfo() {
        // With the offset back at 0, the next onPrepareDialog scrolls the description to the top
        // rather than to a position restored from the saved instance state.
        trackInfoScrollY = 0;
    }

    void removeTrackInfoDialog() {
        // Without a pending item, the next prepare of DIALOG_GETTING_TRACK_INFO posts the error
        // toast instead of fetching, and onSaveInstanceState writes no GettingTrackInfo entry.
        pendingTrackInfoItem = null;
    }

    /**
     * Compared against a stream's address before fetching its track info again
     */
    volatile String lastBadHtml;

    /**
     * code used when asking for permission to write settings
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * true if we can expand our list
     */
    private boolean playlistExpandable;

    /**
     * When set to true, the first track of the list will be played once the playlist is available
     */
    private boolean playFirstTrack;

    /**
     * We set this to true in onRetainCustomNonConfigurationInstance so we know we're going through an orientation change
     */
    private boolean retainingInstance;

    /**
     * The playlist shown in the list
     */
    private Playlist playlist;

    /**
     * Set to null in cacheConnection.onServiceDisconnected together with cacheServiceBound.
     */
    private AudioCacheController pendingCallback;

    /**
     * lets the user change the playback position
     */
    private SeekBar seekBar;

    /**
     * The current time will be blinking while playback is paused
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // currentTimeView is found lazily by setCurrentTimeText and cleared nowhere here, but
            // until the first lookup it is null and the tick does nothing.
            if (currentTimeView != null) {
                // toggle the time view on/off each time the timer fires
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag is flipped after it is applied. Because blinkVisible starts false, the
                // first tick hides the time and the second shows it again. stopBlinking forces the
                // view visible but leaves this flag as it was.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread, so runnables posted from showTrackInfo and onPrepareDialog touch views
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the display when the activity was created
     */
    private int lastRotation = -1;

    /**
     * If called with intent to autoplay a particular track (as opposed to autoplaying the whole list),
     * this will be set to that index.  We'll get the intent before we get the contents of the playlist so
     * we'll just hang on to the requested index until we get playlist info and start playing it.
     */
    private int autoPlayTrack = -1;

    /**
     * Assigned in onCreate. playTrack, updatePlayerUi, onClick and the receivers call getAdapter
     * on it without a null check, so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;

    /**
     * Set from the podcast preferences
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * null until we're bound to the audio service
     */
    private AudioService audioService;

    /**
     * null unless the cache service is connected
     */
    private AudioCacheService cacheService;

    /**
     * showToast keeps one toast and only swaps its text, so quick repeated shuffle or repeat
     * toggles update a single message rather than queueing a new one each time.
     */
    private Toast toast = null;

    /**
     * Color to use for buttons & time labels.
     */
    private int activeColor = 0xDFFFFFFF;

    /**
     * Color to use for the shuffle & repeat indicators when they're off.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * true when we're bound to active audio service
     */
    private boolean serviceBound = false;

    /**
     * true if we've requested a service bind
     */
    private boolean bindRequested = false;

    /**
     * show ringtone context menu option (only if this is a phone)
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * show notification sound context menu option
     */
    private boolean notificationMenuEnabled = true;

    /**
     * show alarm sound context menu option
     */
    private boolean alarmMenuEnabled = true;

    /**
     * show share context menu option
     */
    private boolean shareMenuEnabled = true;

    /**
     * Governs the options-menu share action in onCreateOptionsMenu. It is separate from
     * shareMenuEnabled, which governs the per-row share entry in the context menu.
     */
    private boolean shareOptionEnabled = true;

    /**
     * toggled each time the blink timer fires
     */
    private boolean blinkVisible = false;

    /**
     * the play button in the music controls
     */
    private ImageButton playButton;

    /**
     * the pause button in the music controls
     */
    private ImageButton pauseButton;

    /**
     * the status text view
     */
    private TextView titleView;

    /**
     * the current time view
     */
    private TextView currentTimeView;

    /**
     * the total time view
     */
    private TextView totalTimeView;

    /**
     * Our layout manager
     */
    protected LinearLayoutManager layoutManager;

    /**
     * We hold on to this so we have a means to show progress when we show options.
     */
    private MenuItem refreshMenuItem;

    /**
     * If we're expanding playlist when screen comes up, this will be set to true and
     * picked up & used in onCreateOptionsMenu to start progress when
     * the refresh item is available.
     */
    private boolean startProgressWhenReady;

    /**
     * true if the refresh action should be shown in the options menu
     */
    private boolean needRefreshAction;

    /**
     * true when we're showing track info.
     */
    boolean showingTrackInfo;

    /**
     * Receives the AudioService binding requested in onStart or playTrack. On connect it
     * reconciles the service's playlist with the activity's own and then runs any autoplay request
     * that was waiting for the bind.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy, so
            // code that checks audioService for null can still reach the service object after a
            // disconnect.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is a ServiceBinder whose referent is an AudioService;
            // binding this connection to any other service would throw ClassCastException here.
            // The checks below allow audioService to be null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            // The UI is refreshed before the playlists are compared. While the service holds a
            // different list, updatePlayerUi shows the no-track state.
            updatePlayerUi();

            // A service that is still paused on this list brings back the blinking time display
            // that onStop halted when the activity last went to the background.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Nothing is reconciled until both a playlist and a bound service exist. If the
            // playlist arrives later, PlaylistManagerReceiver calls syncServicePlaylist instead.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When isSameAs reports the same tracks, the activity adopts the service's own
                    // instance. From then on, playlist and the service's list are one object, so
                    // shuffle or index changes made here reach the list being played.
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // make sure the play service has our playlist
                    audioService.setPlaylist(playlist);
                    // This runs when the service has no list or an empty one: our list is handed
                    // over with a start position of 0 and auto-resume turned off.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launch intent takes precedence over playFirstTrack.
                // For example, AutoPlayTrack=3 plays index 3. Both requests are cleared afterwards
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // The indicators are drawn from the stored preferences. getShuffleMode and
            // getRepeatMode consult the playlist or service only when no preferences object is
            // available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    };

    /**
     * True if we have cache service.
     */
    private boolean cacheServiceBound;

    /**
     * Holds the cache service once its binding reports in. Until then cacheService is null, and
     * the download and delete actions fall back to sending intents to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCallback = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            // The shared cache file name is set first, and then the activity-specific file is
            // passed to mergeAndDelete. The two calls are kept in this order.
            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.mergeAndDelete("Audio360065_cache.dat");
        }
    };

    /**
     * Updates the seek bar and current time from the service once, then reposts itself after 1000
     * ms only while the service reports playing, so it dies out on pause or stop without being
     * removed. updatePlayerUi schedules the first run.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none. The bar is still given -1,
                    // which a ProgressBar clamps to 0, and the label shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // update the progress bar again in one second
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Describes what track we're playing & who it's from
     *
     * @param track the track that's playing...it can be null.
     * @return the "listening to" text for the track
     */
    private String describeTrack(AudioItem track) {
        // Builds "Title (artist, album, year)" using only the parts that are non-empty. For
        // example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", and album "B"
        // alone gives "Song (B)". A shareable uri is then appended after a space, and the result
        // is wrapped in the listening_to format.
        String description = "";

        if (track != null) {
            String title = track.title;

            // With no title, the uri alone is used. A null track, or one with neither title nor
            // uri, formats listening_to with an empty string.
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean good_artist = artist != null && artist.length() > 0;
                boolean good_album = album != null && album.length() > 0;
                boolean good_year = year != null && year.length() > 0;

                // The opening parenthesis is added only when at least one detail follows, which
                // keeps a bare title free of an empty "()".
                if (good_artist || good_album || good_year) {
                    title += " (";
                }
                if (good_artist) {
                    title += artist;
                    if (good_album) {
                        title += ", " + album;
                    }
                    if (good_year) {
                        title += ", " + year;
                    }
                } else if (good_album) {
                    title += album;
                    if (good_year) {
                        title += ", " + year;
                    }
                } else if (good_year) {
                    title += year;
                }

                if (good_artist || good_album || good_year) {
                    title += ")";
                }

                description = title;

                // Only uris that isShareableUri accepts are included in the text, so bundled asset
                // file names are not exposed in shared messages.
                if (track.isShareableUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    description = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Sets a ringtone, asking for permission to write to external storage first if we don't have it
     *
     * @param requestCode the kind of ringtone we're setting
     * @param trackIndex  the zero-based track we will use as the ringtone
     */
    private void applyRingtoneWithPermission(int requestCode, int trackIndex) {
        // The pair is stored before any prompt. Both the rationale dialog and the system
        // permission prompt complete in later callbacks that read these fields instead of the
        // parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, our dialog appears first and only its
            // positive button goes on to the system prompt. The negative button and cancel both
            // clear the pending pair, so a stale track is not used later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the button is clicked,
                                        // so it becomes the requestCode that
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio360065.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No rationale is needed, so the system prompt is raised at once. Its answer arrives
            // in onRequestPermissionsResult, which chooses the ringtone type from requestCode and
            // the track from pendingTrackIndex.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // The permission is already held, so the action runs now. A request code outside the three
        // ringtone codes does nothing, and the pending pair is cleared in either case.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sends a LOAD request for the shared JSON file to the playlist manager service, passing
     * maxAgeMillis along unchanged. The outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent =
                new Intent("com.mivorio.dev605364.app826250.Audio360065.PlaylistManager.action.LOAD", null, this,
                        Audio360065_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio360065_playlist.json");
        loadIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called with the results of a metadata fetch. Fields are cleared right away, but the dialog
     * fields are filled and shown inside a runnable posted to the main-thread handler, whatever
     * thread the caller is on.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamStatus trackInfo) {
        // get rid of task and pending track
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // display track info on the UI thread
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // get rid of pending display
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The platform line separator, which is "\n" on Android, joins the title lines
                    // and the lines of the Shoutcast block.
                    String lineSep = System.getProperty("line.separator");

                    // StreamStatus.empty() is compared by reference, so only that sentinel counts as
                    // no info. With a song title the header becomes the track title, two line
                    // separators, then the song, e.g. "Station", blank line, "Song".
                    if (trackInfo != null && trackInfo != StreamStatus.empty()) {
                        trackInfoTitle =
                                trackInfo.getSongTitle().length() > 0 ?
                                        trackItem.title + lineSep + lineSep + trackInfo.getSongTitle() :
                                        trackItem.title;

                        // The Shoutcast section has five lines: online or offline (any non-zero
                        // status counts as online), current and unique listeners, peak, maximum
                        // and bitrate. Each line comes from a formatted string resource.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSep +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) +
                                lineSep +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) +
                                lineSep +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        // With no stream info, the heading is the track's own title and the
                        // Shoutcast text is empty, which makes onPrepareDialog hide that section.
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared for every track shown this way, so
                    // onPrepareDialog hides those three rows whenever the dialog is opened through
                    // this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;
                    // The flag must be true before showDialog, because onPrepareDialog fills the
                    // track info view only while showingTrackInfo is set.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * a touch outside the dialog goes to the cancel listener instead, so callers must clear
     * pending state in both listeners.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(rationale).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only while isPlaying is true and the
     * service holds this activity's playlist, so a service playing another list still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isFakePlaying = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            isFakePlaying = true;
        }

        // The buttons are looked up lazily and cached, because this can run from the service
        // connection before or after onCreate's own lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isFakePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isFakePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null address that differs from lastBadHtml. A null address always
     * gives false, and while lastBadHtml is null every non-null address gives true.
     */
    private boolean isNewHtml(String username) {
        return username != null && !username.equals(lastBadHtml);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL and any other
     * mode reset the plain shuffle drawable and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which can be the same
     * object after onServiceConnected adopts the service's instance.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            // Turning shuffle on reorders our list at once. Turning it off only changes the mode
            // field, so the current order is kept.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioListFile = audioService != null ? audioService.getPlaylist() : null;
        if (audioListFile != null) {
            audioListFile.shuffleMode = newMode;
            // The service's list is shuffled only when hasSameOrder reports that its order differs
            // from ours, or when we have no list. This avoids giving one shared instance a second,
            // different shuffle.
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioListFile.hasSameOrder(playlist) : true)) {
                audioListFile.shuffle();
            }
        }
        updateShuffleIndicator(newMode);

        // save current shuffle state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name under PLAYLIST_MODE, and getShuffleMode parses
                // it back with valueOf, so renaming a constant makes older saved values fail to
                // load. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast. The indicator button passes a message, which is
        // shown after the change has been saved.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS, OFF and any other mode use the
     * plain repeat drawable, and only the tint tells ALL_TRACKS (activeColor) from OFF
     * (inactiveColor).
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (newMode) {
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service's repeat mode is set through its own setRepeatMode method rather
     * than on the service's playlist object. Our playlist field is updated separately.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        // save updated repeat state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE in the same preferences file as the
                // shuffle mode, and read back with valueOf in getRepeatMode.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Returns true only when the cache service is connected, the name is non-empty, and a file
     * exists at the path the service gives for that name. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean isBestCacheFile(String fileName) {
        boolean found = false;

        if (cacheService != null && fileName != null && fileName.length() > 0) {
            String cacheFilePath = cacheService.getFilePath(fileName);
            File cacheFile = new File(cacheFilePath);
            if (cacheFile.exists()) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Makes the service use the given playlist, keeping its current track when the tracks are the same
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both call sites assign playlist = newPlaylist before calling this, so the
        // matches(playlist) test below compares the service's list with the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // If the service's list neither matches the new one nor has the same tracks, the
                // method returns early and the service keeps playing its own list. With the same
                // tracks, the playing position is carried over to the new list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is preferred while the item at that index is still
                    // the one playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by uri. For example, an item that moved from index
                    // 4 to 7 ends up at 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied onto the new list; savePosition later writes
                // playerState to the activity preferences.
                newPlaylist.playerState = audioService.getState();
            }
            // This is also reached when the service has no list at all, so a service without a
            // playlist simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {

                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Used when canWriteSettings reports no access. The positive button opens the system
     * write-settings screen for this package, and the result comes back to onActivityResult under
     * code 50, which re-enters applyRingtoneWithPermission with the saved pair.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        // save request code & track index in case the user has to go to settings activity
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS expects a package: uri naming the
                                // app whose access is being changed.
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev605364.app826250"));
                                startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The view is found lazily and cached. onStop clears titleView and seekBar but leaves this one
     * cached.
     */
    private void setTotalTimeText(String msg) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(msg);
        }
    }

    /**
     * A value of -1 means no color was given. onCreate always passes -1, and onToolbarSwatchReady
     * passes the swatch's accent color.
     */
    private void applyThemeColors(int activePrimaryColor) {
        if (activePrimaryColor != -1) {
            activeColor = activePrimaryColor;
        } else {
            // no color given, see if there's a special color for the toolbar theme
            int toolbar_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // Without a given color, the toolbar theme's primary text color is used. If the theme
            // attribute is absent, the resolved id is 0 and activeColor keeps its earlier value,
            // initially 0xDFFFFFFF.
            if (toolbar_theme_id != 0) {
                Context theme_color_id = ThemeUtils.createThemedContext(this, toolbar_theme_id);
                activeColor = ThemeUtils.getPrimaryTextColor(theme_color_id);
            }
        }

        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary text
        // color, computed with activeColor as an argument, when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbar_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme_id != 0) {
            Context theme_color_id = ThemeUtils.createThemedContext(this, toolbar_theme_id);
            inactiveColor = ThemeUtils.getSecondaryTextColor(theme_color_id, activeColor);
        }
        ImageView image_view;

        // Play, pause, previous, next, the title and both time labels get activeColor. The shuffle
        // and repeat buttons get inactiveColor here, and the indicator update methods tint them
        // again according to the mode.
        image_view = (ImageView) findViewById(R.id.play);
        if (image_view != null) {
            image_view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image_view = (ImageView) findViewById(R.id.pause);
        if (image_view != null) {
            image_view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text_view;

        text_view = (TextView) findViewById(R.id.track_title);
        if (text_view != null) {
            text_view.setTextColor(activeColor);
        }

        text_view = (TextView) findViewById(R.id.time_current);
        if (text_view != null) {
            text_view.setTextColor(activeColor);
        }

        image_view = (ImageView) findViewById(R.id.prev);
        if (image_view != null) {
            image_view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image_view = (ImageView) findViewById(R.id.next);
        if (image_view != null) {
            image_view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image_view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image_view != null) {
            image_view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image_view = (ImageView) findViewById(R.id.indicator_repeat);
        if (image_view != null) {
            image_view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text_view = (TextView) findViewById(R.id.time_total);
        if (text_view != null) {
            text_view.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and for the ringtone type a phone radio. Each failure shows a long toast and
     * stops. On success, SetRingtoneService receives the item, the folder and the type, and
     * reports back through local broadcasts to SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedTrack = null;

                if (playlist.isValidIndex(trackIndex)) {
                    selectedTrack = playlist.getItem(trackIndex);
                }
                if (selectedTrack != null) {
                    if (selectedTrack.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type requires telephony; notification and alarm sounds
                        // can still be set on devices without a phone radio.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                        intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // no external storage available at the moment
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. Every call site here passes one of those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The list's current index moves even if nothing plays afterwards, so without a bound
            // service the tap still changes the current row.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; a null item, or no bound service, ends the method after
        // only the index has changed.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // The service is given our list each time, followed by a play intent carrying the
            // index. Using startService keeps the service running on its own even after the
            // activity unbinds in onStop.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes updatePlayerUi take the service's now-playing
            // text instead of keeping the old title.
            titleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected
            // refreshes the UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String msg) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(msg);
        }
    }

    private void setTitleText(String text) {
        // statusText keeps the text even when no view exists yet, so onSaveInstanceState can store
        // it and updatePlayerUi can compare it with the no_track placeholder.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Always returns "audio_event"; the literal is lowercased at each call rather than taken from
     * getActivityTypeForAnalytics.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from bundled resources through the manager service. The manager
     * expands the four resource arrays into the descriptor set here and then saves the result to
     * the same JSON file that loadPlaylist reads. The outcome arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev605364.app826250.Audio360065.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio360065_PlaylistManager.class);
        // The descriptor takes the stored shuffle and repeat modes and this class's name as its
        // id, so the expanded list keeps the user's modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio360065/playlist_826250_605364_360065";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The descriptor is placed in the manager's static slot before the EXPAND intent is sent.
        Audio360065_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio360065_track_files);
        expandIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio360065_track_titles);
        expandIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio360065_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio360065_track_types);
        expandIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio360065_playlist.json");
        expandIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The progress stays on the refresh item until PLAYLIST_EXPANDED or ERROR_EXPANDING
        // reaches hideRefreshProgress, or until onStop.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the playlist. It then
     * restores the scroll position that savePosition stored and runs any waiting autoplay request
     * when the service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio360065));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row index comes from the per-activity preferences file, which savePosition
            // writes on pause and before a refresh; the default is 0, the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay runs here only with a bound service. Otherwise onServiceConnected serves
        // autoPlayTrack and playFirstTrack when the bind completes.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different list. A service paused on these same tracks is
                // left alone, and its paused position is kept.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared whether or not it started, so it is tried only
                // once.
                autoPlayTrack = -1;
            } else {
                // With no request pending, the method returns here and playFirstTrack stays false.
                if (!playFirstTrack) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    /**
     * The named file holds the shuffle and repeat modes. List position and player state go to
     * getPreferences instead, which is one file per activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev605364.app826250.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // A missing key defaults to OFF, so the playlist and service fallbacks below are used
            // only when no preferences object is returned. A stored name that is not an enum
            // constant makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            // As with repeat, a missing key gives SEQUENTIAL, and a stored name that is not an
            // enum constant makes valueOf throw IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. When no row is fully visible, for example one
            // taller than the screen, NO_POSITION is replaced by 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // refreshList reads listIndex back to scroll the list. playerState and
                    // currentTrack are saved only when a playlist exists, and commit writes
                    // synchronously.
                    editor.putInt("listIndex", firstVisible);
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
     * "Playing" here means only that the service holds a list that isSameAs ours, whatever its
     * play state. Most controls and AudioServiceReceiver depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no user-granted write-settings access, so the check reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on a
        // device without a phone radio, gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the options menu has not been created yet, the request is recorded. onCreateOptionsMenu
     * calls back here once refreshMenuItem exists, and onSaveInstanceState keeps the flag across
     * rotation.
     */
    private void showRefreshProgress() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            // the menu isn't ready yet, start the progress once it is
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu does
     * not start progress that has already ended.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // The seek bar is found again on every call, because onStop sets the cached field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With a bound service holding our list, the bar is enabled and filled in. Otherwise
            // every control is reset to the no-track state below.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared there is no duration, so only the progress is
                // reset and the max value is left as it was.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text is stored, or the
                    // placeholder is showing, so an error message set by AudioServiceReceiver
                    // stays on screen.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String positionText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means it is unknown and is shown as "0:00"; otherwise
                    // TimeFormatter turns the duration into the label.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // While the service is playing, progressUpdater is scheduled to start one
                    // second from now and keeps reposting itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call. It acts only on moves made by the
                // user, seeks only while the service still holds our list, and updates the time
                // label to follow the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // The no-track state: bar disabled and at 0, play button shown, both times "0:00",
            // placeholder title, blinking stopped, and the rows redrawn.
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
        }
    }

    /**
     * Hands the current list to the manager through its static slot and then sends SAVE for the
     * shared JSON file. The PLAYLIST_SAVED reply is received but triggers nothing in
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev605364.app826250.Audio360065.PlaylistManager.action.SAVE", null,
                this, Audio360065_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio360065_playlist.json");
        Audio360065_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Forces the time label visible again, because the timer may have stopped on a hidden tick.
     * Nothing happens while the label has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. Any other
        // position is used directly as the track index.
        if (position < 0) return;

        int trackIndex = position;

        playTrack(trackIndex);

        String event_category = buildEventName();
        String event_label = getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id and the action as its group, and
     * onContextItemSelected reads both back. The track info entry is offered only when the row's
     * item exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        // An out-of-range position opens no menu, so the handlers only ever receive positions that
        // were valid when the menu was built.
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem items = playlist.getItem(position);
        if (items != null) {
            // show track name
            menu.setHeaderTitle(items.title);
            menu.add(GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // add ringtone menu option only if we're a phone
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        // The notification and alarm entries do not need telephony, unlike the ringtone entry
        // above, so they appear on every device where their flags are set.
        if (notificationMenuEnabled) {
            menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the parent activity classes come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent is reachable is decided by the shared static helper with the
        // "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings round trip started in showWriteSettingsDialog is handled here. A
        // grant re-runs the ringtone flow with the saved pair, which may then ask for storage
        // permission as well. A refusal clears the pair, and every result also goes on to super.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both fields must still be set. Cancelling the dialog earlier resets them to -1,
                // so a late result does nothing.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applyRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            int view_id = view.getId();
            // Play always hands our list to the service and starts at the list's current index, or
            // 0 when there is no list. Pause and stop send their intents whichever list the
            // service holds.
            if (view_id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent startIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is the same value onStart and the download-and-play intent
                    // send.
                    startIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    String event_category = buildEventName();
                    String event_label = getActivityTitleForAnalytics();
                }
            } else if (view_id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (view_id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (view_id == R.id.prev) {
                // Previous and next drive the service only when it holds our list. Otherwise they
                // just move our list's current track and redraw the rows, so nothing starts
                // playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // not playing this list, just move its current track
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view_id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    // not playing this list, just move its current track
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view_id == R.id.indicator_shuffle) {
                // The toggle starts from the stored mode rather than from the button image, so it
                // flips whatever getShuffleMode last returned.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view_id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // A three-state cycle, OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF;
                // each step saves the mode and shows a toast.
                switch (repeatMode) {
                    case OFF:
                        // cycle to One
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // cycle to All
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // cycle to Off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A return value of -1 is an error...it will mean we ignore the selection
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its work is skipped for lack of a playlist,
        // service or permission. Only unknown groups reach super.
        switch (item.getGroupId()) {
            case GROUP_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedTrack = null;

                    // The index came from the row position at the time the menu was built, and
                    // getItem returns the track that now sits at that index.
                    selectedTrack = playlist.getItem(trackIndex);

                    if (selectedTrack != null) {
                        boolean isStream = selectedTrack.type.isLiveStream();

                        // always show dialog as pending...we'll change it to results as necessary
                        pendingTrackInfoItem = selectedTrack;
                        // Showing the progress dialog makes onPrepareDialog start the fetch for
                        // pendingTrackInfoItem. That method checks the track type again to pick
                        // the task.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case GROUP_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Write-settings access is checked before storage permission, which
                    // applyRingtoneWithPermission checks next, so a single tap may need two
                    // separate grants.
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_SET_RINGTONE, trackIndex);
                    } else {
                        showWriteSettingsDialog(REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                return true;
            case GROUP_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        showWriteSettingsDialog(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                return true;
            case GROUP_SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                    } else {
                        showWriteSettingsDialog(REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }
                return true;
            case GROUP_SHARE_TRACK:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String description = describeTrack(shareItem);

                            // When the description is empty, the app's name from AccentColors, for
                            // the current icon id, fills the listening_to text instead.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AccentColors.getName(this, appIconId));
                            }
                            // A plain-text ACTION_SEND intent is started directly with
                            // startActivity, without a chooser.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem streamAudioItem = playlist.getItem(trackIndex);
                    // Only cacheable items that are not live streams are downloaded; anything else
                    // falls through and returns true without feedback.
                    if (streamAudioItem != null && streamAudioItem.isCacheable() && !streamAudioItem.type.isLiveStream()) {
                        // Two fresh request codes from IdGenerator.nextId keep these PendingIntents
                        // apart from earlier ones. With flags 0, an equal intent under a reused
                        // code would return the existing PendingIntent with its old extras, such
                        // as a different track index.
                        int autoPlayRequestCode = IdGenerator.nextId();
                        // The intent below names the item by index, playlist id and manager
                        // prefix, so whatever handles it later can look the track up again once
                        // the download is done.
                        Playlist currentPlaylist = playlist;
                        String title = streamAudioItem.title;

                        // intent that starts playing the track once it has been downloaded
                        Intent autoPlayIntent = new Intent("com.mivorio.dev605364.app826250.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio360065_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev605364.app826250.extra.TITLE", title);
                        }
                        // A second PendingIntent, with its own fresh request code, lets the play
                        // intent carry a way to reload the playlist from the shared JSON file.
                        Intent playlistLoadIntent = Audio360065_PlaylistManager.createLoadIntent(this,
                                "Audio360065_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // carrying the same PendingIntent starts AudioCacheService.
                        if (autoPlayPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(streamAudioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", streamAudioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(downloadIntent);
                            }

                            String event_category = buildEventName();
                            String event_label = getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem streamAudioItem = playlist.getItem(trackIndex);
                    if (streamAudioItem != null && streamAudioItem.isCacheable() && !streamAudioItem.type.isLiveStream()) {
                        // When the cache service is bound, it is called directly; otherwise the
                        // intent below starts AudioCacheService with AUTOPLAY set to false.
                        if (cacheService != null) {
                            cacheService.download(streamAudioItem.uri);
                            return true;
                        }

                        Intent startIntent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", streamAudioItem.uri);
                        startIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", false);
                        startService(startIntent);
                        return true;
                    }
                }
                return true;
            case GROUP_QUEUE_DOWNLOAD:
                // This action needs a bound cache service. Unlike download and delete, it has no
                // intent fallback, so without the service nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem downloadTrack = null;

                    downloadTrack = playlist.getItem(trackIndex);

                    if (downloadTrack != null) {
                        cacheService.cancelDownload(downloadTrack.uri);
                        return true;
                    }
                }
                return true;
            // Both play groups share the tap behavior of onItemClick.
            case GROUP_PLAY:
            case GROUP_PLAY_TRACK: {
                playTrack(trackIndex);

                String event_category = buildEventName();
                String event_label = getActivityTitleForAnalytics();
                return true;
            }
            case GROUP_PAUSE:
                // Pause and stop act only when the service holds our list and the pressed row is
                // its current track; a press on any other row is ignored.
                if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent helperIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(helperIntent);
                    return true;
                }
                return true;
            case GROUP_STOP:
                if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent helperIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(helperIntent);
                    return true;
                }
                return true;
            // For the track now playing, playback seeks to 0. In both branches, with a bound cache
            // service, the saved position for the row's uri is reset to 0 and the rows are
            // redrawn.
            case GROUP_CLEAR_CACHE:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(trackIndex), 0);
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
                return true;
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem streamAudioItem = playlist.getItem(trackIndex);
                    if (streamAudioItem != null) {
                        // As with download, a bound service is called directly; otherwise a DELETE
                        // intent for the uri starts AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteFromCache(streamAudioItem.uri);
                            return true;
                        }

                        Intent startIntent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", streamAudioItem.uri);
                        startService(startIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must be set up before onStart, which uses it to register the
        // three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio360065_activity_title);

        // The music controls are inflated into the stub before the click listeners are wired,
        // because the buttons below live in that layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout, and
            // onToolbarSwatchReady looks it up by R.id.music_controls.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedPlayer = controlsStub.inflate();
            if (inflatedPlayer == null) {
                // the requested layout wasn't found
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        // Previous, next, shuffle and repeat are looked up once each and wired to onClick; a
        // missing button is simply skipped.
        ImageButton temp_button = (ImageButton) findViewById(R.id.prev);
        if (temp_button != null) {
            temp_button.setOnClickListener(this);
        }

        temp_button = (ImageButton) findViewById(R.id.next);
        if (temp_button != null) {
            temp_button.setOnClickListener(this);
        }

        temp_button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (temp_button != null) {
            temp_button.setOnClickListener(this);
        }

        temp_button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (temp_button != null) {
            temp_button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The icon id falls back to AccentColors' default, and the share text later uses it to
        // name the app.
        if (appIconId == -1) {
            appIconId = AccentColors.getDefault(this);
        }

        boolean isTrackInfoDialogShowing = false;

        if (savedInstanceState != null) {
            // A track info dialog that was open, or a fetch that was pending, counts as the dialog
            // showing. That choice decides the maximum playlist age passed to loadPlaylist below.
            showingTrackInfo = isTrackInfoDialogShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The restore keys must match the ones onSaveInstanceState writes, including the odd
            // spelling of this one.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isTrackInfoDialogShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // When the dialog was not open, no scroll key was saved and the default 0 is used.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore current text if any
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            // in case the user triggered an expand playlist then rotated screen right away
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // in case we're restarting this activity with a saved list
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        // A launch intent may ask for one track; it waits in autoPlayTrack until the playlist and
        // the service are both available.
        Intent intent = getIntent();
        if (intent != null) {
            // the track to autoplay, if any
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Sometimes we launch from a notification
            intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh activity never plays the first track on its own; only the launch extra above can
        // start playback.
        playFirstTrack = false;

        // When the manager is already loading or expanding, as after a rotation during a refresh,
        // no new request is sent. Only the flags are restored, and progress is shown if an
        // expansion is still running.
        if (!Audio360065_PlaylistManager.isLoadingOrExpanding(this)) {
            // check whether the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio360065_track_types,
                    R.array.Audio360065_track_files);

            // An expandable list is loaded from the saved JSON file, and PlaylistManagerReceiver
            // fills the list when the broadcast arrives. 86400000 ms is 24 hours.
            if (playlistExpandable) {
                needRefreshAction = true;

                // load the saved playlist unless it's more than a day old; while track info is showing, any age will do
                loadPlaylist(!showingTrackInfo && !isTrackInfoDialogShowing ? 86400000L : 0L);
            } else {

                // build the playlist from the bundled track arrays
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.path = "Audio360065/playlist_826250_605364_360065";
                // A list that cannot be expanded is built right here from the four resource
                // arrays, with the stored modes and this class's name as its id, so the rows
                // appear at once.
                Playlist.PlaylistExpander tracks =
                        exp.addTracks(this, R.array.Audio360065_track_files,
                                R.array.Audio360065_track_titles, R.array.Audio360065_track_descriptions,
                                R.array.Audio360065_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();

                // The service is not bound yet at this point, so refreshList only shows the rows,
                // and onServiceConnected hands the list to the service later.
                refreshList();
            }
        } else {
            // The flags are recomputed only on a fresh start; after a restart from saved state,
            // the values restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio360065_track_types,
                        R.array.Audio360065_track_files);
                needRefreshAction = playlistExpandable;
            }

            // see if we're waiting for the results of an expand
            if (Audio360065_PlaylistManager.isExpanding(this)) {
                // The refresh item usually does not exist yet, so this only records the request
                // for onCreateOptionsMenu.
                showRefreshProgress();
            }
        }

        // make it so volume buttons control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the content ad
        LinearLayout adView_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adView_layout);

        // The rotation at creation time is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors come from the theme first; onToolbarSwatchReady may apply colors again later.
        applyThemeColors(-1);
    }

    /**
     * These are the platform's managed dialogs: each id is created once and reused, and
     * onPrepareDialog runs before every show. removeDialog discards the instance, so the next
     * showDialog creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later rotation does not
                                // reopen the dialog and onPrepareDialog stops refilling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                // Cancelling stops a running fetch, drops the pending item and discards the dialog
                // instance. With no task running, the dialog just closes.
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return trackInfoDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its icon; when disabled, it is removed
        // from the inflated menu.
        if (shareOptionEnabled) {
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

        // refreshMenuItem is captured here so showRefreshProgress can expand it, and a start
        // request recorded before the menu existed is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // Without a refresh action the field is cleared, so showRefreshProgress only records
            // requests from then on.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * When the base class signals a delayed ad load, the content ad is loaded into the same layout
     * that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adViewLayout);
    }

    /**
     * A running fetch is cancelled, and the item and service references are dropped; the service
     * binding itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        // cancel metadata task & reset
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;

        int i = item.getItemId();
        // Share prefers the service's now-playing text once it is prepared, then describes our
        // list's current track, and finally falls back to the app name.
        if (i == R.id.share) {
            String desc = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();

                // The no_track placeholder is never shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    desc = getString(R.string.listening_to, title);
                }

                // The playing item's uri is appended only when isShareableUri accepts it, the same
                // rule describeTrack applies.
                AudioItem nowPlayingItem = audioService.getCurrentItem();
                if (nowPlayingItem != null) {
                    if (nowPlayingItem.isShareableUri()) {
                        if (desc.length() > 0) {
                            desc = desc + " ";
                        }
                        desc = desc + nowPlayingItem.uri;
                    }

                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Reached only when the service is missing or not prepared and our list has a
                // current track.
                desc = describeTrack(playlist.getCurrentItem());
            }

            if (desc.length() == 0) {
                desc = getString(R.string.listening_to, AccentColors.getName(this, appIconId));
            }
            Intent sendIntent =
                    new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
            startActivity(sendIntent);

            itemHandled = true;
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            itemHandled = true;
        } else if (i == R.id.shuffle_mode_off) {
            // The shuffle entries leave itemHandled false, so super.onOptionsItemSelected also
            // sees these clicks.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (i == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (i == R.id.goto_current_track) {
            // This entry always shows the no_current_track toast, whatever is playing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            itemHandled = true;
        } else if (i == R.id.refresh) {
            // The row position is saved before expanding, so refreshList can scroll back to it
            // when PLAYLIST_EXPANDED arrives.
            savePosition();
            expandPlaylist();

            String event_category = buildEventName();
            String event_label = getActivityTitleForAnalytics();

            itemHandled = true;
        } else if (i == R.id.repeat_mode_off) {
            // The repeat entries count as handled only with a playlist present; otherwise the
            // click is passed on to super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemHandled = true;
            }
        } else if (i == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemHandled = true;
            }
        } else if (i == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemHandled = true;
            }
        }

        return itemHandled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save the list position and player state
        savePosition();

        // The flag that onRetainCustomNonConfigurationInstance sets is reset on every pause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set; each section below is shown
            // with its heading and divider line when its text is non-empty, or hidden along with
            // them.
            if (showingTrackInfo && trackInfoView != null) {

                // set the header text
                TextView existingTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (existingTitle != null) {
                    // An empty or missing title falls back to the track_has_no_title string rather
                    // than leaving the header blank.
                    existingTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // if we have an artist, show it...otherwise hide it with its heading & line
                {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView field = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setText(trackInfoArtist);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }
                }

                // if we have an album, show it...otherwise hide it with its heading & line
                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView field = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setText(trackInfoAlbum);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }
                }

                // if we have a year, show it...otherwise hide it with its heading & line
                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView field = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setText(trackInfoYear);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }
                }

                // if we have shoutcast stats, show them...otherwise hide them with their heading & line
                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setText(trackInfoShoutcast);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }
                }

                // if we have a description, show it...otherwise hide it with its heading & line
                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView field = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setText(trackInfoDescription);
                            field.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out. The offset comes from trackInfoScrollY, which is 0 for a new
                            // dialog or the saved value after a rotation.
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
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // This is where the fetch starts for the item stored by onContextItemSelected or
            // restored in onCreate, so a rotation during a fetch starts it again.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // live streams get their info from the stream's server
                if (item.type.isLiveStream()) {
                    // A live stream whose address isNewHtml accepts is fetched with
                    // MetadataFetchTask. Otherwise the dialog opens at once with
                    // StreamStatus.empty(), which leaves out the Shoutcast section.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        final MetadataFetchTask.DownloadListener streamHandler = new TrackInfoDownloadListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(streamHandler);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // Other items use a lookup listener: bundled assets are read through an
                    // AssetFileDescriptor, and anything else goes to StreamInfoTask by uri.
                    final TrackInfoListener fileHandler = new TrackInfoLookupListener(this, item);
                    if (item.isAsset()) {
                        // need a metadata task that gets info from files instead
                        AssetMetadataTask assetTask = new AssetMetadataTask(fileHandler);
                        metadataTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // The playlist folder is joined to the file name, so folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3"; a null or empty folder opens
                            // "a.mp3".
                            if (folderName != null && !"".equals(folderName)) {

                                folderName = folderName + '/';
                                fileName = folderName + fileName;
                            }

                            // openFd throws for a missing asset, and also for one stored
                            // compressed in the package.
                            AssetFileDescriptor metadataFile = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{metadataFile});
                        } catch (IOException ioe1) {
                            // On failure the task and item are dropped and ShowTrackInfoRunnable
                            // is posted for the item, so the user still gets a dialog instead of a
                            // progress spinner that never ends.
                            ioe1.printStackTrace();

                            metadataTask = null;
                            // we set this to null to avoid a stale contents when task finishes
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset files go to StreamInfoTask with the uri.
                        StreamInfoTask streamTask = new StreamInfoTask(fileHandler);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after the fetch was cancelled, the progress
                // dialog is removed, with an error toast, on a later message, not during its own
                // prepare call.
                if (handler != null) {
                    handler.post(new ToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the check state for the shuffle mode & repeat mode sub-menus
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // Only the entry matching the stored mode is checked; the submenu's grouping is
                // left to deal with the others.
                int checked_id = currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(checked_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int checked_id = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        checked_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checked_id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(checked_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The track comes from pendingTrackIndex, saved before the prompt, and the
                    // type from requestCode. A refusal, or an empty result array from a cancelled
                    // prompt, starts nothing.
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared after every result, including codes passed on to super, so a
        // later unrelated result cannot reuse it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from the stopped state, an expandable list checks the manager's status:
        // EXPANDED triggers another expansion, and SAVED reloads with a maximum age of
        // 1000*60*60*24 = 86,400,000 ms, which is one day.
        if (playlistExpandable) {

            // check for playlist expansion / refresh request
            AdHelper.refresh();
            PlaylistStatus result = Audio360065_PlaylistManager.getStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle onRestoreInstanceState) {
        super.onRestoreInstanceState(onRestoreInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so onCreate can tell that a fetch was in progress and
        // onPrepareDialog can start it again.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All six text fields are saved, even when the dialog is closed, so a rotation can rebuild
        // the dialog without fetching again.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // remember whether we have to show progress on the refresh item when we come back up
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // remember whether we have to show the refresh option
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // remember that we're capable of expanding
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save the current text if any
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type from the podcast preferences is copied into playerType whenever it
        // differs.
        PlayerType nextPlayerType = PodcastPreferences.getPlayerType(this);
        if (nextPlayerType != playerType) {
            playerType = nextPlayerType;
        }

        // hook up local playback service
        if (!serviceBound && !bindRequested) {
            // bindRequested keeps a second bind from starting while the first is still pending;
            // playTrack and onStop also manage the two flags.
            bindRequested = true;

            // The START intent is used only to bind. With BIND_AUTO_CREATE, the service is created
            // if needed but not started, so playback starts later through play intents.
            Intent startIntent =
                    new Intent("com.mivorio.dev605364.app826250.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // receive messages from service
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null. onStop unregisters each one
            // and nulls the field, so every start/stop cycle registers once.
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.mivorio.dev605364.app826250.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // local broadcasts only, NOT global broadcast
                broadcastManager.registerReceiver(audioServiceReceiver, actionFilter);
            }
        }

        // receive messages when the end user is trying to set a ringtone, notification sound, or alarm sound
        if (ringtoneReceiver == null) {

            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("com.mivorio.dev605364.app826250.SetRingtoneService.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // local broadcasts only, NOT global broadcast
                broadcastManager.registerReceiver(ringtoneReceiver, actionFilter);
            }
        }

        // listen for notification when playlist was loaded/was not loaded, or was saved,
        // and for playlist expansion
        if (playlistReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev605364.app826250.Audio360065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter.addAction("com.mivorio.dev605364.app826250.Audio360065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("com.mivorio.dev605364.app826250.Audio360065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("com.mivorio.dev605364.app826250.Audio360065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("com.mivorio.dev605364.app826250.Audio360065.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // local broadcasts only, NOT global broadcast
                broadcastManager.registerReceiver(playlistReceiver, actionFilter);
            }
        }

        // The controls are redrawn at once; the service connection redraws them again when the
        // bind completes.
        updatePlayerUi();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // save an expandable playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio360065_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // stop any pending cache sync
        if (cacheSyncTask != null) {
            // Any running cache sync is cancelled and dropped when the activity stops.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // let go of play service
        if (serviceBound) {
            // The binding and both flags are released only when the connection is up; a started
            // service keeps playing after the unbind.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The cached title view and seek bar are cleared so the next updatePlayerUi looks them up
        // fresh.
        titleView = null;

        if (seekBar != null) {
            seekBar = null;
        }

        // The timer stops when the activity stops, and onServiceConnected starts it again if the
        // service is still paused on our list.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // make sure we clear any old progress
        hideRefreshProgress();
    }

    /**
     * A primary color of -1 means the toolbar swatch has none, and the controls keep their
     * background. The accent color goes to applyThemeColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int toolbarAccentColor) {
        // see if we want to use new background colors
        if (toolbarPrimaryColor != -1) {
            toolbarColor = toolbarPrimaryColor;

            // This lookup finds the inflated controls because onCreate's setInflatedId(NO_ID) left
            // them with the music_controls id from their layout.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout, which must hold the stub, recycler and ad views that
     * onCreate looks up by id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    /**
     * message receiver for status from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * message receiver for status from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // LocalBroadcastManager delivers to this receiver on the main thread, so it can update
            // views directly.
            String action = intent.getAction();

            // ignore all status messages if we're not playing our playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.STATE");
                intent.getIntExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                switch (newState) {
                    // Pause is shown during preparing, and the time and bar are reset, so the
                    // controls look active before any audio is heard.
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
                    // A stopped player resets the position and blanks the title, unless the title
                    // is already the no_track placeholder, which is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;
                    // Playing redraws all controls through updatePlayerUi, which also restarts the
                    // once-a-second progress updates.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Pause shows the play button and starts the blinking time; Playing, Preparing
                    // and Stopped all stop the blinking again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // update the list to show the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED".equals(action)) {
                // A POSITION_CHANGED message is shown only while a seek bar is cached, which means
                // between updatePlayerUi and onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev605364.app826250.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.NOW_PLAYING_TEXT");
                // An empty message shows the placeholder. A real message that arrives while the
                // service is stopped and a real title is showing blanks the title instead. For
                // example, text after a stop gives "".
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTitleText(message);

            } else if ("com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev605364.app826250.broadcast.ERROR".equals(action)) {
                // Error text replaces the title, and updatePlayerUi keeps it there because it only
                // overwrites the placeholder or a missing title.
                String error_text = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.ERROR_MESSAGE");
                if (error_text != null) {
                    // show the error in the status display area
                    setTitleText(error_text);
                }
            }
        }
    }

    /**
     * message receiver for status of setting ringtones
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

    /**
     * This lets us monitor playlist manager messages
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev605364.app826250.Audio360065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // true if the service is bound and has no playlist or one with the same tracks as ours
                boolean currentlyPlayingPhonePlaylist = false;

                // This is computed before playlist is replaced, so the check compares the
                // service's list with the list shown until now.
                currentlyPlayingPhonePlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // keep the current repeat mode and shuffle mode for the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is passed through the manager's static slot rather than in the
                // broadcast; a null slot leaves the screen as it was.
                Playlist newPlaylist = Audio360065_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first, then refreshList redraws the rows and may start
                    // a waiting autoplay against the service's new list.
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved straight back through the manager, so the stored
                    // file carries the shuffle and repeat modes set above.
                    savePlaylist();

                    // When the service had no list or the same tracks, it is given the new
                    // instance directly.
                    if (currentlyPlayingPhonePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    // blink the current time if playback is paused
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev605364.app826250.Audio360065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved list exists, the list is rebuilt from resources, and the
                // reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev605364.app826250.Audio360065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // true if the service is bound and has no playlist or one with the same tracks as ours
                boolean currentlyPlayingPhonePlaylist = false;
                currentlyPlayingPhonePlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // remember the repeat mode & shuffle state
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();


                Playlist newPlaylist = Audio360065_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentlyPlayingPhonePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress is hidden even when the slot held no list, so the refresh item never
                // stays spinning after an expansion reply.
                hideRefreshProgress();

            } else if ("com.mivorio.dev605364.app826250.Audio360065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev605364.app826250.Audio360065.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status_name = intent.getStringExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS");
                if (status_name != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_name);

                    // Load and save errors leave the screen as it is; only an expansion error
                    // stops the refresh progress.
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the cached files and the track being played.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, services and list this task reads and redraws.
         */
        Audio360065 activity;

        /**
         * Runs off the main thread and reads activity.playlist and both services directly, one row
         * at a time, stopping early once the task is cancelled. It returns whether any cache entry
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] object) {

            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Network state is sampled once, so a change during the loop does not affect the
                // rows that remain.
                boolean onWifi = NetworkUtils.isWifiConnected();
                boolean connected = NetworkUtils.isConnected();

                if (activity.audioService != null) {
                    // With the service bound, each row also gets a playing state; without it, only
                    // the cached flags are brought into line in the loop further down.
                    boolean playing_current_playlist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() is the comparison target when the service plays a
                    // different list, so no row is treated as the current track.
                    AudioItem current = playing_current_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(current);

                            // Only entries the cache service reports as downloaded are reconciled
                            // here; other rows can only receive the playing state below.
                            if (activity.cacheService.isDownloaded(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);

                                // The cached flag is kept only on Wi-Fi and while the file exists;
                                // otherwise it is turned off. For example, the same row viewed on
                                // mobile data loses the flag.
                                if (cacheItem.cached) {
                                    if (!(onWifi && activity.isBestCacheFile(cacheItem.fileName))) {
                                        activity.cacheService.setCachedFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry that is not flagged is flagged on Wi-Fi
                                    // when the file exists, and otherwise reset to NONE.
                                    if (onWifi && activity.isBestCacheFile(cacheItem.fileName)) {
                                        activity.cacheService.setCachedFlag(filename, true);
                                    } else {
                                        activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // cachedState comes from the cacheItem read earlier, so any
                                // setState above does not affect the checks below in this pass.
                                CacheItem.CacheState cachedState = cacheItem.state;
                                // With a connection, QUEUED entries start downloading, again only
                                // for cacheable items that are not live streams.
                                if (connected && cachedState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cachedState == CacheItem.CacheState.PLAYING ||
                                        cachedState == CacheItem.CacheState.STREAMING) &&
                                        (!playing_current_playlist || !isCurrentTrack)) {
                                    // PLAYING or STREAMING on a row that is not the service's
                                    // current track is moved to STOPPED.
                                    activity.cacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // mark the track being played with the player's state
                            if (playing_current_playlist && isCurrentTrack) {
                                // The current row is set to STREAMING or PLAYING while audio
                                // plays, or PAUSED while paused; any other player state leaves it
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are reconciled, using the same
                    // Wi-Fi and file-exists rule as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;

                            if (activity.cacheService.isDownloaded(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);

                                if (cacheItem.cached) {
                                    if (onWifi && activity.isBestCacheFile(cacheItem.fileName)) {
                                        // A flag that is still valid is skipped, so changed is set
                                        // only when something was actually rewritten.
                                        continue;
                                    }
                                    activity.cacheService.setCachedFlag(filename, false);
                                } else {
                                    // Unflagged entries are touched only when they are DOWNLOADED;
                                    // other states continue without counting as a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && activity.isBestCacheFile(cacheItem.fileName)) {
                                        activity.cacheService.setCachedFlag(filename, true);
                                    } else {
                                        activity.cacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The flag is boxed because the raw AsyncTask returns Object, and onPostExecute
            // unboxes it again.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }


        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // onPostExecute runs on the main thread. The rows are redrawn only when the task was
            // not cancelled and at least one entry changed.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
