/*
 * Runs a screen that lists the audio tracks of one playlist, with a control bar for play, pause,
 * previous, next, shuffle, repeat and seeking, and drives playback through a bound AudioService.
 * onStart binds that service and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them; the receivers keep the controls, title and rows in step with the service and
 * with Audio358293_PlaylistManager. When the track resources need expanding, the playlist is
 * loaded, expanded and saved by the manager service, which reports back through broadcasts;
 * otherwise it is built directly from resource arrays in onCreate. Long-pressing a row opens a
 * context menu whose group id selects the action (ringtone, notification or alarm sound through
 * permission flows, sharing, track info, cache actions), and whose item id carries the row
 * position. Shuffle and repeat modes live in shared preferences and are copied into both the
 * activity's list and the service's list whenever they change.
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
import android.text.format.DateUtils;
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
 * Registers itself as the click listener for every control button and is passed to PlaylistAdapter
 * as item-click and context-menu listener, so row taps reach onItemClick and row long-presses
 * reach onCreateItemContextMenu.
 */
public class Audio358293 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it is shared by all instances of this activity; isParentReachable is the only
     * shown user and passes it the "material" key.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();
    private static boolean enabled = true;

    /**
     * Lower-casing "Audio" yields "audio", so this returns "audio_event"; the play, refresh and
     * cache handlers call it next to getActivityTitleForAnalytics.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource is used as the toolbar title in onCreate, so the analytics
        // title and the visible title stay equal.
        return getString(R.string.Audio358293_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource rather than code, so the parent
        // chain can change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with this activity and the "material" key; the
        // base class decides what to do with the answer.
        return themeHelper.isReachable(this, "material");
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
    protected void setContentView() {
        // Inflates audio_main; onCreate then looks up the control stub, the recycler and the ad
        // layout by id inside whatever this layout provides, and each lookup except the recycler
        // is null-checked.
        setContentView(R.layout.audio_main);
    }

    /**
     * Its onReceive does nothing with the broadcast; onStart registers only the audio service,
     * ringtone and playlist manager receivers.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back by onCreate, so a rotation keeps an
     * open or loading track info dialog, its text fields and scroll offset, the refresh spinner
     * and the playlist flags.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Ids for the managed dialogs: showDialog with one of these reaches onCreateDialog once and
     * onPrepareDialog on every show, and removeDialog forces a fresh creation next time.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Context menu group ids; onContextItemSelected switches on the group and uses the item id as
     * the playlist index, because each menu.add call passes the row position as the item id.
     * onCreateItemContextMenu adds only the ringtone, notification, alarm, share and track info
     * groups; the other groups are handled if a menu item with that group arrives.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP_ID = 2;
    private static final int ALARM_CONTEXT_MENU_GROUP_ID = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;
    private static final int CACHE_TRACK_CONTEXT_MENU_GROUP_ID = 11;
    private static final int CACHE_PLAY_CONTEXT_MENU_GROUP_ID = 12;
    private static final int CACHE_CANCEL_CONTEXT_MENU_GROUP_ID = 13;
    private static final int PLAY_CONTEXT_MENU_GROUP_ID = 14;
    private static final int PLAY_CONTEXT_MENU_GROUP_ID_ALT = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP_ID = 16;
    private static final int STOP_CONTEXT_MENU_GROUP_ID = 17;
    private static final int RESTART_CONTEXT_MENU_GROUP_ID = 18;
    private static final int CLEAR_CACHE_CONTEXT_MENU_GROUP_ID = 19;

    /**
     * File name the playlist manager loads from, saves to and expands into; the cache autoplay
     * path also builds a load intent for this same file so the service can reload the list after a
     * download.
     */
    private static final String PLAYLIST_SAVE_FILENAME = "Audio358293_playlist.json";

    /**
     * Passed to the cache service as its current file on connect, while the preferences-named file
     * is merged into it and deleted.
     */
    private static final String AUDIO_CACHE_SAVE_FILENAME = "audio_cache.dat";
    private static final String AUDIO_CACHE_PREFS_NAME = "Audio358293_cache.dat";

    /**
     * Reconciles each playlist track's cache record with the files on disk and with what the
     * player service is doing, on a background thread, and reports through its Boolean result
     * whether any record changed so onPostExecute can refresh the rows. doInBackground
     * dereferences the activity field at once, so that field must be set before execute; onStop
     * cancels the task with interruption.
     */
    private class CacheSyncTask extends
            AsyncTask<Object, Object, Object> {
        Audio358293 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // Becomes true as soon as any cache flag or state is written; it is the task's only
            // output and decides whether the list gets redrawn.
            boolean didSomething = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // cacheExists below is computed as onWifi && file present, so whenever this is
                // false every cached track is handled as if its file were missing and its cached
                // flag is cleared.
                boolean onWifi = NetworkUtils.isWifiConnected();
                // Only gates the download of QUEUED tracks; the flag and state reconciliation runs
                // regardless of connectivity.
                boolean autoCache = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    // True when the service is playing this activity's list; when false,
                    // AudioItem.empty() is used as the current item and the current-track branch
                    // below is skipped anyway because it also tests currentPlaylist.
                    boolean currentPlaylist = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem = currentPlaylist ? 
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop rechecks isCancelled on each track, so a cancel from onStop ends
                    // the scan between tracks rather than after the whole list.
                    for (int trackIndex = 0; 
                            trackIndex < trackCount && !isCancelled(); 
                            ++trackIndex) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track
                                    .isSameAs(currentTrackItem);

                            // Tracks the cache service has no download record for are left alone;
                            // only the current-track mirroring below can still touch them.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem item = activity.audioCacheService
                                        .getCacheItem(uri);
                                // A track flagged as cached whose file can no longer be found
                                // loses the flag; a cached track whose file exists is not changed
                                // here.
                                if (item.cached) {
                                    boolean cacheExists = 
                                        onWifi && 
                                        activity.cacheFileExists(item.fileName);

                                    // Mark the tracks whose cache file is
                                    // not usable as not cached anymore.
                                    if (!cacheExists) {
                                        activity.audioCacheService.setCachedFlag(
                                            uri, false);
                                        didSomething = true;
                                    }

                                } else if (item.state == 
                                            CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = onWifi && 
                                            activity.cacheFileExists(item.fileName);

                                    if (cacheExists) {
                                        activity.audioCacheService.setCachedFlag(
                                                uri, true);
                                    } else {
                                        activity.audioCacheService.setState(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    didSomething = true;
                                }

                                final CacheItem.CacheState cacheState = item.state;

                                // Queued tracks are sent to the downloader only while connected,
                                // and only when they are cacheable and not live streams, because a
                                // live stream has no end to download.
                                if (autoCache
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                        // We can't cache a live stream, so only 
                                        // do this if not live
                                    if (track.isCacheable() && 
                                            !track.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .download(track.uri);
                                    }

                                } else if ((cacheState 
                                        == CacheItem.CacheState.PLAYING || 
                                        cacheState == CacheItem.CacheState.STREAMING) 
                                        && 
                                        (!currentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setState(
                                            uri, CacheItem.CacheState.STOPPED);
                                    didSomething = true;
                                }
                            }

                            // Is this the current item?
                            if (currentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService
                                            .isStreaming()) {
                                        activity.audioCacheService
                                                .setState(uri,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setState(uri,
                                                        CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService
                                        .isPaused()) {
                                    activity.audioCacheService
                                            .setState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                didSomething = true;
                            }
                        }
                    }

                // Not playing anything yet, just sync the cache state of
                // the items
                } else {
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; 
                            trackIndex < trackCount && 
                            !isCancelled(); 
                            ++trackIndex) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem item = activity.audioCacheService
                                        .getCacheItem(uri);
                                if (item.cached) {
                                    boolean cacheExists = onWifi && 
                                            activity.cacheFileExists(item.fileName);

                                    if (!cacheExists) {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                    } else {
                                        // Still cached, so no changes are
                                        // necessary
                                        continue;
                                    }
                                } else if (item.state 
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = onWifi && 
                                            activity.cacheFileExists(item.fileName);

                                    if (cacheExists) {
                                        activity.audioCacheService
                                                .setCachedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService
                                                .setState(uri, 
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Not cached, so no changes are necessary
                                    continue;
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
            }
            // Boxes the flag because the task's result type is Object; onPostExecute unboxes it
            // again.
            return new Boolean(didSomething);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A null result counts as "nothing changed", and a cancelled task leaves the list
            // alone even if records were changed before the cancel.
            final boolean cacheUpdated = result != null ? 
                    ((Boolean) result).booleanValue() : false;
            if (!isCancelled()) {
                if (cacheUpdated && activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList
                            .getAdapter();
                    if (adapter != null) {
                        // notifyDataSetChanged redraws every row, so each row can show its new
                        // cache state without this task tracking which positions changed.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the player service's local broadcasts for state, position, now-playing text, track
     * change and error. The early return drops every broadcast while the service is playing a
     * different list, so another screen's playback never moves this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore all actions if this is not the playlist playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra is parsed with PlaybackState.valueOf, so a missing extra throws
            // NullPointerException and an unknown name throws IllegalArgumentException on the main
            // thread.
            if ("com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent
                        .getStringExtra("com.mivorio.dev605364.app826250.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev605364.app826250.extra.PLAYER_TYPE",
                        0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused shows the play button and starts blinking the elapsed time; Playing
                    // and Stopped stop the blink and restore the time view.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        // Refreshes the seek bar range, position, title and play/pause pair from
                        // the service before forcing the pause button visible.
                        updatePlayerControls();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // Preparing happens before a new track has a position, so the seek bar and
                    // elapsed time are reset to zero while the title already shows the coming
                    // track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving after a
                        // restart looks the bar up again instead of skipping the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the "no track" text, so
                        // that text stays visible when nothing was playing.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // trackList is set in onCreate before any receiver is registered, so it is not
                // null here; the redraw lets each row show the new playback state.
                final RecyclerView.Adapter adapter = trackList
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED".equals(action)) {
                // Only the seek bar position and elapsed time text change; the bar's maximum was
                // set from getDuration in updatePlayerControls, and TimeFormatter turns the same
                // position value into the text.
                if (seekBar != null) {
                    final int pos = intent.getIntExtra(
                            "com.mivorio.dev605364.app826250.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if (
                    "com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                            action)) {
                // An empty or missing text becomes the "no track" string. Otherwise, when the
                // service is stopped and the title is not already "no track", the text is replaced
                // by "", so a late text broadcast after a stop leaves the title blank.
                String s = intent.getStringExtra(
                                "com.mivorio.dev605364.app826250.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null && 
                        audioService.getState() 
                        == AudioService.PlaybackState.Stopped && statusText != 
                        null && !statusText.equals(getString(R.string.no_track))) {
                    s = "";
                }
                setTrackTitleText(s);
            } else if ("com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev605364.app826250.broadcast.ERROR".equals(action)) {
                // A missing message is ignored; any other error text replaces the title line,
                // where it stays until a later broadcast or updatePlayerControls overwrites it.
                final String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev605364.app826250.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; both branches are empty, so
     * success and failure produce no change on this screen.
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
     * Receives the playlist manager service's broadcasts and applies their outcome: loaded or
     * expanded lists replace the current one, a failed load starts an expansion, and an expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playingThisPlaylist is computed before the playlist field is replaced, because
            // afterwards the old list can no longer be compared; a service with no list counts as
            // playing this one.
            if ("com.mivorio.dev605364.app826250.Audio358293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // We are playing if the service is and the loaded list is
                // the same
                boolean playingThisPlaylist = audioService != null && 
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Save the current playlist settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read before replacing the list (getShuffleMode and getRepeatMode
                // read the saved preferences first) and copied onto the loaded list, so a loaded
                // file cannot override the user's current shuffle and repeat choice.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the new list
                final Playlist loadedPlaylist = 
                        Audio358293_PlaylistManager.getCurrentPlaylist();
                // A null current playlist from the manager leaves the screen, the service and the
                // saved file exactly as they were.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the view refresh so the new list already
                    // carries the service's current track when the adapter draws it.
                    syncServicePlaylist(playlist);

                    // Show the new list
                    refreshPlaylistView();

                    // Update the buttons to show the current mode
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // Saving right after a load hands the merged list, with the restored modes,
                    // back to the manager for its file.
                    savePlaylist();

                    // Uses the flag captured before the swap, so a service that was playing the
                    // old copy of this list now plays the new object from position 0.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    // After a load while the service is paused on this list, the time starts
                    // blinking again, as it does in the Paused state broadcast.
                    if (audioService != null && 
                            isPlayingThisPlaylist() && 
                            audioService.getState() == 
                            AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev605364.app826250.Audio358293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Kick off playlist expansion
                expandPlaylist();
            } else if ("com.mivorio.dev605364.app826250.Audio358293.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // We are playing if the service is and the playlist is the same
                boolean playingThisPlaylist = audioService != null && 
                        (
                        audioService.getPlaylist() == null || 
                        audioService.getPlaylist().isSameAs(playlist));

                // Save the current playlist settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Same sequence as a load: modes captured first, then copied onto the expanded
                // list. No save is issued here because expandPlaylist already asked the manager to
                // save after expanding.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the new list
                final Playlist loadedPlaylist = 
                        Audio358293_PlaylistManager.getCurrentPlaylist();
                // A null expanded list changes nothing, but the refresh spinner is stopped below
                // in either case.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Show the new list
                    refreshPlaylistView();

                    // Update the buttons to show the current mode
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a list arrived, so the spinner started by expandPlaylist
                // does not keep running after an empty result.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev605364.app826250.Audio358293.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev605364.app826250.Audio358293.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // A few errors can be handled on the refresh indicator
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS");
                // The status extra is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING has
                // a visible effect, stopping the spinner, while load and save errors are dropped.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly built list to the player service while keeping the service on the track it is
     * playing. With no bound service or a null list it does nothing; with a service that has no
     * list it just gives the list. If the service list does not match the activity's list and is
     * not the same playlist either, it returns and the service keeps its own list. Otherwise the
     * new list's current index is pointed at the playing track, the player state is copied, and
     * the service is switched to the new list from position 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // The check uses the playlist field, not the argument; both receiver callers
                // assign playlist = newPlaylist before calling, so here they are the same object.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the new list has the same track selected, keep the
                    // new list on that track.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept only when it still points at the item
                    // the service is playing. Example: the service list's index is 2 but the
                    // service now plays "b.mp3"; the new list is searched for that item, then by
                    // its uri, and if "b.mp3" sits at 5 the new list's index becomes 5.
                    if (trackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // See if the track we were playing exists in the
                        // new playlist
                        final AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            trackIndex = newPlaylist.indexOf(playingTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A search that found nothing leaves -1, which isValidIndex rejects, so the
                    // new list keeps whatever current index it was built with.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied even when the lists match, so savePlaybackState later
                // writes the service's state rather than a stale one.
                newPlaylist.playerState = audioService.getState();
            }

            // Sync the service to the new playlist
            audioService.setPlaylist(newPlaylist);
            // Resets the resume position so the switched-to list starts its track from the
            // beginning rather than a position saved for the old list.
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that has no adapter position, are ignored instead of
        // being passed to playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(
            ContextMenu menu,
            int position) {
        // No playlist or an invalid position leaves the menu empty, so nothing opens.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position))
            return;

        final AudioItem item = playlist.getItem(position);

        if (item != null) {
            // Every item is added with the row position as its item id; that is how
            // onContextItemSelected knows which track the choice applies to.
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_CONTEXT_MENU_GROUP_ID, position, 0, 
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio, since setRingtoneOfType
        // refuses ringtones without one anyway; the other entries depend only on their flags.
        if (ringtoneEnabled && hasPhoneRadio())
            menu.add(RINGTONE_CONTEXT_MENU_GROUP_ID, position, 0, 
                    R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(NOTIFICATION_CONTEXT_MENU_GROUP_ID, position, 0, 
                    R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(ALARM_CONTEXT_MENU_GROUP_ID, position, 0, 
                    R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(SHARE_CONTEXT_MENU_GROUP_ID, position, 0, 
                    R.string.audio_context_menu_share);
    }

    @Override
    protected void onActivityResult(int requestCode,
            int resultCode,
            Intent data) {
        // Request code 50 is the return from the system write-settings screen opened by
        // requestWriteSettingsPermission. If the grant now holds and a request is pending, the
        // flow continues to the storage permission step with the saved type and track; otherwise
        // the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1
                        && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, 
                            pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Called for every request code, after the write-settings case, so the base activity still
        // sees its own results.
        super.onActivityResult(
                requestCode,
                resultCode,
                data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Play hands the whole list to the service, then asks it to start at the list's
            // current index, or at 0 when there is no list. Nothing happens before the service is
            // bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Setting the list directly on the bound service before sending the play
                    // intent makes the service resolve TRACK_INDEX against this list rather than
                    // the one it held before.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Start playback
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.mivorio.dev605364.app826250.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.mivorio.dev605364.app826250.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop go through startService with the service's own action string and
                // class, so the command also reaches the service through its start path; with no
                // bound service the tap is ignored.
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this list it moves to the previous track itself;
                // otherwise only the local list's current index moves and the rows are redrawn,
                // without starting playback. With no list a long toast explains why nothing
                // happened.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter a = trackList
                            .getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Mirrors previous: the service advances when it plays this list, otherwise the
                // local list advances with a MANUAL reason and only the rows change.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter a = trackList
                            .getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Tapping the shuffle icon toggles between SEQUENTIAL and SHUFFLE and toasts the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Tapping the repeat icon cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each new mode.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position that onCreateItemContextMenu set; -1 means no position,
        // and that item is left to the base class.
        int menuItemId = item.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // The ringtone, notification and alarm cases share one flow: if system settings can
            // already be written, the storage permission step runs, otherwise the user is first
            // sent to grant write settings. Both paths remember the type and track in the pending
            // fields. A disabled entry falls through to the final return true.
            case RINGTONE_CONTEXT_MENU_GROUP_ID:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_PERMISSION_CODE,
                                menuItemId);
                    } else {
                        requestWriteSettingsPermission(
                                RINGTONE_PERMISSION_CODE, menuItemId);
                    }
                    return true;
                }
                break;

            case NOTIFICATION_CONTEXT_MENU_GROUP_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(
                                NOTIFICATION_PERMISSION_CODE, menuItemId);
                    } else {
                        requestWriteSettingsPermission(
                                NOTIFICATION_PERMISSION_CODE, menuItemId);
                    }
                    return true;
                }
                break;

            case ALARM_CONTEXT_MENU_GROUP_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_PERMISSION_CODE,
                                menuItemId);
                    } else {
                        requestWriteSettingsPermission(
                                ALARM_PERMISSION_CODE, menuItemId);
                    }
                    return true;
                }
                break;

            // Share builds the text from the chosen track; an empty text falls back to "listening
            // to" with the accent colour's name. No chooser is used, so the send intent goes
            // straight to startActivity.
            case SHARE_CONTEXT_MENU_GROUP_ID:
                if (shareEnabled) {
                    Intent intent = null;
                    String text = "";
                    if (playlist == null) {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    } else {
                        final AudioItem audioItem = playlist
                                .getItem(menuItemId);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AccentColors.getName(this, 
                                                this.accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            int resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }

                }
                break;

            // Stores the chosen track and opens the waiting dialog; the fetch starts in
            // onPrepareDialog for that dialog id, which reads pendingTrackInfoItem.
            case TRACK_INFO_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    final AudioItem trackItem = playlist
                            .getItem(menuItemId);

                    if (trackItem != null) {
                        trackItem.type.isLiveStream();

                        pendingTrackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Downloads a track into the cache and arranges for playback to start when it
            // finishes. The pending intent carries a PLAY command for this row, the playlist id,
            // the manager's key prefix, the title and a nested pending intent that reloads the
            // saved playlist file, so the service can rebuild the list even if this activity is
            // gone. Live streams and non-cacheable tracks are skipped.
            case CACHE_TRACK_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    final AudioItem trackItem = playlist
                            .getItem(menuItemId);

                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        final String uri = trackItem.uri;

                        String title = trackItem.title;

                        // Each pending intent gets a fresh request code from IdGenerator;
                        // PendingIntent treats intents that differ only in extras as equal, so
                        // sharing a code would make a second download reuse the first one's
                        // extras.
                        final int requestCode = IdGenerator.nextId();
                        final Playlist currentPlaylist = playlist;
                        // Create an intent to start the service when done
                        Intent startIntent = new Intent(
                                "com.mivorio.dev605364.app826250.audio.action.PLAY",
                                null,
                                Audio358293.this,
                                AudioService.class);
                        startIntent.putExtra(
                                "com.mivorio.dev605364.app826250.extra.TRACK_INDEX",
                                menuItemId);
                        startIntent.putExtra(
                                "com.mivorio.dev605364.app826250.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            startIntent.putExtra(
                                    "com.mivorio.dev605364.app826250.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        startIntent.putExtra(
                                "com.mivorio.dev605364.app826250.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio358293_PlaylistManager
                                        .getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra(
                                    "com.mivorio.dev605364.app826250.extra.TITLE",
                                    title);
                        }

                        // The reload intent points the manager at the same save file this screen
                        // uses, so the autoplay path sees the list as last saved here.
                        Intent loadIntent = Audio358293_PlaylistManager
                                .createLoadIntent(
                                Audio358293.this,
                                PLAYLIST_SAVE_FILENAME);
                        PendingIntent pendingLoadIntent = PendingIntent
                                .getService(
                                Audio358293.this,
                                IdGenerator.nextId(),
                                loadIntent,
                                0);
                        startIntent.putExtra(
                                "com.mivorio.dev605364.app826250.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);
                        final PendingIntent pending = PendingIntent
                                .getService(
                                Audio358293.this,
                                requestCode,
                                startIntent,
                                0);
                        // A null pending intent means no autoplay is possible, so the user is told
                        // and the download is not started; the menu item still counts as handled.
                        if (pending == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service gets the call directly with the autoplay intent;
                        // otherwise the cache service is started with a DOWNLOAD action whose
                        // AUTOPLAY extra is true, carrying the same pending intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(uri, 
                                    false, true, pending);
                        } else {
                            // If the service is not bound, start it
                            Intent intent = new Intent(
                                    "com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev605364.app826250.extra.FROM_URI",
                                    uri);
                            intent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", 
                                    true);
                            intent.putExtra(
                                    "com.mivorio.dev605364.app826250.extra.AUTOPLAY_INTENT",
                                    pending);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same download as above, without an autoplay intent; when unbound the started service
            // is told AUTOPLAY false.
            case CACHE_PLAY_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    final AudioItem trackItem = playlist
                            .getItem(menuItemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        final String uri = trackItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.download(uri);
                        } else {
                            // If the service is not bound, start it
                            Intent intent = new Intent(
                                    "com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev605364.app826250.extra.FROM_URI",
                                    uri);
                            intent.putExtra(
                                    "com.mivorio.dev605364.app826250.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one, or without an item at that
            // index, the case falls through to break and the method still returns true.
            case CACHE_CANCEL_CONTEXT_MENU_GROUP_ID:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem trackItem = playlist
                            .getItem(menuItemId);
                    if (trackItem != null) {
                        audioCacheService
                                .cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            // Deletes the cached file for the track, directly when bound or by starting the cache
            // service with a DELETE action otherwise.
            case CLEAR_CACHE_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    final AudioItem trackItem = playlist
                            .getItem(menuItemId);
                    if (trackItem != null) {
                        final String uri = trackItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(uri);
                        } else {
                            // If the service is not bound, start it
                            Intent intent = new Intent(
                                    "com.mivorio.dev605364.app826250.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev605364.app826250.extra.FROM_URI",
                                    uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case PLAY_CONTEXT_MENU_GROUP_ID:
            case PLAY_CONTEXT_MENU_GROUP_ID_ALT:
                // Both play groups behave the same: the row becomes the current track and playback
                // starts through playTrack.
                playTrack(menuItemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause acts only when the chosen row is the current track of the list the service is
            // playing; auto-resume is switched off first so the paused track does not restart by
            // itself. It returns true even when nothing was paused.
            case PAUSE_CONTEXT_MENU_GROUP_ID:
                if (audioService != null) {
                    boolean playlistIsPlaying = (playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemId));
                    if (playlistIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case STOP_CONTEXT_MENU_GROUP_ID:
                // Stop follows the same rule as pause: only the currently playing row of this list
                // is stopped, with the resume position reset and auto-resume off.
                if (audioService != null) {
                    boolean playlistIsPlaying = (playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemId));
                    if (playlistIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // Restart rewinds the playing row to 0 and clears its saved cache position; for any
            // other row only the saved cache position is cleared, so its next play starts from the
            // beginning. A row is redrawn only if something was reset.
            case RESTART_CONTEXT_MENU_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean needResync = false;
                    boolean playlistIsPlaying = 
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemId);
                    if (playlistIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(
                                    playlist.getUri(menuItemId), 0);
                        }
                        needResync = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(
                                playlist.getUri(menuItemId), 0);
                        needResync = true;
                    }
                    if (needResync) {
                        final RecyclerView.Adapter a = trackList
                                .getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Unknown groups go to the base class; every known group ends at the return true
            // below, even when it took no action.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Activity-result code for the write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_CODE = 50;

    // Permission request codes, one per ringtone type
    private static final int RINGTONE_PERMISSION_CODE = 1;
    /**
     * These type codes are also used as the runtime permission request codes, so
     * onRequestPermissionsResult can tell from the code alone which sound type to set.
     */
    private static final int NOTIFICATION_PERMISSION_CODE = 2;
    private static final int ALARM_PERMISSION_CODE = 3;

    /**
     * Second step of setting a ringtone, notification or alarm sound: needs
     * WRITE_EXTERNAL_STORAGE. The type and track are stored in the pending fields first, because
     * the permission result arrives later in onRequestPermissionsResult and only the request code
     * comes back. If the permission is already granted the sound is set at once and the pending
     * fields are cleared.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final int permissionCheck = ContextCompat.checkSelfPermission(
                this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android reports the user already refused once, a confirm dialog explains why;
            // OK requests the permission with the pending type as request code, while Cancel or
            // dismissing the dialog drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permission)) {
                // Show an explanation to the user
                String desc = getString(R.string.file_save_permission_request);
                showConfirmDialog(desc, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio358293.this,
                                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                        pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, 
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(
                        Audio358293.this,
                        new String[] { permission },
                        type);
            }
        } else {
            // Permission previously granted, go ahead
            switch (type) {
                // An unknown type sets nothing, but the pending fields are still cleared below.
                case RINGTONE_PERMISSION_CODE:
                    setRingtoneOfType(
                            trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_CODE:
                    setRingtoneOfType(
                            trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_CODE:
                    setRingtoneOfType(
                            trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; before that WRITE_SETTINGS is granted at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as having a radio; only PHONE_TYPE_NONE returns
        // false, which hides and refuses the ringtone option.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step when system settings cannot be written: after a confirm dialog, OK opens the
     * system manage-write-settings screen for this package with request code 50, and
     * onActivityResult resumes the flow with the pending type and track. Cancel or dismissal
     * clears them.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        // Show an explanation to the user
        String desc = getString(R.string.write_settings_permission_request);
        showConfirmDialog(desc, 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, 
                            int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev605364.app826250"));
                                startActivityForResult(intent,
                                        WRITE_SETTINGS_PERMISSION_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, 
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * -1 means not chosen yet; onCreate replaces it with AccentColors.getDefault, and the share
     * fallbacks name this colour.
     */
    int accentColor = -1;
    /**
     * Last background colour applied to the control bar by onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Builds share text for a track: the title followed by album, artist and year in parentheses,
     * comma-separated, skipping empty parts, plus the uri when the item allows sharing it.
     * Example: title "Song", album "", artist "Band", year "1999" gives "Song (Band, 1999)".
     * Without a title the uri is used, and a null item gives "". The result is then put into the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        final String whitespace = " ";
        final String openParen = " (";
        final String closeParen = ")";
        final String comma = ", ";

        String nowPlayingText = null;

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                // Parentheses are added only if at least one detail exists, so a track with only a
                // title yields just the title.
                if (hasAlbum || hasArtist || hasYear) {
                    String detailsText = title + openParen;
                    if (hasAlbum) {
                        detailsText += album;
                        if (hasArtist) {
                            detailsText += comma + artist;
                        }
                        if (hasYear) {
                            detailsText += comma + year;
                        }
                    } else if (hasArtist) {
                        detailsText += artist;
                        if (hasYear) {
                            detailsText += comma + year;
                        }
                    } else if (hasYear) {
                        detailsText += year;
                    }
                    detailsText += closeParen;
                    title = detailsText;
                }
                
                // The uri goes after a single space; title is not empty on this path, so the space
                // is always added.
                if (item.isShareableUri()) {
                    if (title.length() > 0) {
                        title += whitespace;
                    }
                    title += item.uri;
                }

                nowPlayingText = title;

            } else {
                // With no title the uri alone is the text, without the shareable check used above.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        } else {
            nowPlayingText = "";
        }
        // Every path passes through this format, so the caller's fallback for an empty text only
        // fires if the formatted string itself comes out empty.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    private void showConfirmDialog(String desc, 
            DialogInterface.OnClickListener clickListener, 
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same listener serves both buttons and tells them apart by the which value, while
        // back or touching outside goes to the cancel listener; the callers use this to clear the
        // pending request in both negative cases.
        builder.setMessage(desc)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Request codes
    private int pendingPermissionType = -1;
    /**
     * Both are -1 when no ringtone request is in flight; the request methods set them and every
     * result path resets them.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == 
                        PackageManager.PERMISSION_GRANTED) {
                    // Uses the stored track index, since the permission result itself only carries
                    // the request code.
                    setRingtoneOfType(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == 
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == 
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Request codes other than the three ringtone types belong to the base class.
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }
        // Reset after every result, granted or not, so a later result cannot reuse a stale track
        // index.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Validates and then asks SetRingtoneService to set a track as ringtone, notification or alarm
     * sound. External storage must be mounted, the playlist must exist, the index must be valid,
     * the track must not be a live stream, and ringtones need a phone radio; each failure shows a
     * long toast instead. The service gets the item, the playlist folder and the RingtoneManager
     * type, and reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtoneOfType(int index, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }

                if (selectedItem != null) {
                    // A live stream has no file to copy, so it is refused with a message naming
                    // the requested sound type.
                    if (selectedItem.type.isLiveStream()) {
                        int resId = R.string.unable_to_set_live_stream;
                        String typeName = getRingtoneTypeLabel(ringtoneType);
                        String message = getString(resId, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && 
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // On a device without a phone radio only the ringtone type is refused;
                        // notification and alarm sounds still go ahead.
                        int resId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    } else {
                        // We can set the ringtone
                        Intent intent = new Intent();
                        intent.setClass(this, SetRingtoneService.class);
                        // The item is sent as an extra, so AudioItem must be parcelable or
                        // serializable; the folder lets the service find the track's file.
                        intent.putExtra(
                                "com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra(
                                "com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    int resId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            } else {
                int resId = R.string.error_no_playlist;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
        } else {
            int resId = R.string.unable_to_set_no_external_storage;
            String typeName = getRingtoneTypeLabel(ringtoneType);
            String message = getString(resId, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException, and the callers in this class pass only the three types.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * False while the cache service is unbound or the name is null or empty; otherwise the file at
     * the cache service's path for that name must exist.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The refresh item exists only after the options menu is created; until then refreshInProgress
     * remembers the request, and onCreateOptionsMenu starts the spinner once it finds the item.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the deferred-start flag as well, so a menu created after this will not start the
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * True while the track info dialog is on screen; onSaveInstanceState stores it and onCreate
     * uses it to choose the load age.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist is expanded through the manager service rather than built in onCreate;
     * it gates saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts playback at track 0;
     * onCreate starts it as false.
     */
    private boolean reloadPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * The refresh menu item, or null when the menu is not created yet or has no refresh action.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;

    /**
     * Set in onCreate; several handlers call getAdapter on it without a null check.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    // From the intent
    private int autoPlayTrack = -1;

    /**
     * Whether the options menu keeps the refresh action; onCreateOptionsMenu removes the item when
     * false.
     */
    private boolean needRefreshAction;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick taps on shuffle or repeat replace the message rather
     * than queue several.
     */
    private Toast toast = null;

    /**
     * activeIconColor paints enabled controls and active modes; tintColor paints shuffle and
     * repeat while off. Both are recomputed by applyToolbarColors.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * Recolours the control bar. An iconColor of -1 means no swatch colour, so the toolbar theme's
     * primary text colour is used when the theme attribute resolves; the tint is that theme's
     * secondary text colour derived from the active colour. Playback buttons and time and title
     * texts take the active colour, while shuffle and repeat take the tint until
     * updateShuffleButton and updateRepeatButton mark an active mode.
     */
    private void applyToolbarColors(int iconColor) {
        if (iconColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeIconColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            activeIconColor = iconColor;
        }

        // tintColor starts equal to the active colour and only differs when the toolbar theme
        // resolves.
        tintColor = activeIconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0){
            tintColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, theme),
                    activeIconColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(
                    activeIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(
                    activeIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeIconColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeIconColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(
                    activeIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(
                    activeIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(
                    tintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(
                    tintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int labelTextColor) {
        // A default colour of -1 means the swatch had none, so the bar keeps its background; the
        // label colour is still applied, with -1 again meaning "use the theme".
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout mc = (LinearLayout)findViewById(
                    R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(labelTextColor);
    }

    /**
     * Empty, so leaving the screen does nothing beyond what onPause and onStop do.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the screen in a fixed order: broadcast manager, control bar inflation, click
     * listeners, the list, intent extras, restored state, then the playlist load or build, the ad,
     * the display rotation, and finally the control colours, which need the inflated controls to
     * exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else because onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(Audio358293.this);

        setToolbarTitle(R.string.Audio358293_activity_title);

        // Inflate the music controls
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // The music_controls ViewStub is replaced by the music_controls layout; NO_ID as inflated
        // id lets the inflated root keep the id from its own layout file. If inflation returns
        // null the stub is hidden.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflatedView = controls.inflate();
            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been looked up through updatePlayPauseButtons; otherwise
        // they are found here and wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio358293.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio358293.this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(Audio358293.this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(Audio358293.this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(Audio358293.this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(Audio358293.this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The list is sized by its layout, not by its contents, which lets RecyclerView skip
        // re-measuring it when the adapter changes.
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay request; a value of 0 or more is consumed once, by the service
            // connection or by refreshPlaylistView, whichever runs with a bound service first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(
                    "fromNotification", false);
        }

        // Fills the accent colour only the first time; the value is not stored in the saved state.
        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        // Whether a track info dialog is being restored
        boolean restoringTrackInfo = false;
        // Restoring a dialog: a saved pending item means a fetch was running, so
        // restoringTrackInfo becomes true even when the dialog was not yet showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastFailedHtml = savedInstanceState
                    .getString(LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState
                    .getInt(
                            TRACK_INFO_SCROLL_Y,
                            0);
            // The last title text is put back on screen before the service connects, so rotation
            // does not flash "no track".
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // The spinner's deferred-start flag is restored so a refresh that was running before
            // rotation shows again once the menu exists.
            refreshInProgress = savedInstanceState
                    .getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState
                    .getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        reloadPending = false;

        // When the manager is idle, an expandable list is requested from it and the result arrives
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a plain list is built right here
        // from the resource arrays. When the manager is busy nothing is started, and its broadcast
        // delivers the list.
        if (!Audio358293_PlaylistManager
                .isLoadingOrExpanding(this)) {
            // Spawn a service to load the playlist
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio358293_track_types,
                    R.array.Audio358293_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With a track info dialog open or being restored the load is asked with a maximum
                // age of 0 instead of one day, per the existing comment below.
                final boolean needSync = !showingTrackInfo && !restoringTrackInfo;
                // 0 and 24 hours
                startPlaylistLoad(needSync ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                Playlist.PlaylistExpander pep = new Playlist.PlaylistExpander(
                        this);
                pep.path = "Audio358293/playlist_826250_605364_358293";
                // addTracks returns the expander, and the result is assigned back so build uses
                // the filled one.
                pep = pep.addTracks(this,
                                R.array.Audio358293_track_files,
                                R.array.Audio358293_track_titles, 
                                R.array.Audio358293_track_descriptions,
                                R.array.Audio358293_track_types);
                pep.source = Playlist.PlaylistSource.AUTOMATIC;
                pep.shuffleMode = getShuffleMode();
                pep.repeatMode = getRepeatMode();
                // The id is the class name, the same id expandPlaylist uses, so lists built either
                // way compare as the same playlist.
                pep.id = Audio358293.this.getClass().getName();
                playlist = pep.build();

                // Show the new list
                refreshPlaylistView();
            }
        } else {
            // The refresh action is decided from resources only on a fresh start; after rotation
            // the saved flags already hold it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        Audio358293.this,
                        R.array.Audio358293_track_types, 
                        R.array.Audio358293_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A refresh that is still running in the manager keeps its spinner across rotation.
            if (Audio358293_PlaylistManager
                    .isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys change media volume on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation time is recorded; -1 remains when no display is returned.
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Creates the track info dialog around a freshly inflated view; onPrepareDialog fills
            // it on each show. OK and cancel both clear showingTrackInfo so a later rotation does
            // not reopen it.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                final AlertDialog trackInfoDialog = builder.create();

                return trackInfoDialog;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels the fetch, forgets the pending item and
                // removes the dialog, so the next request creates a new one. When no task is
                // pending the cancel leaves those fields as they are.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(
                            DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareAsAction the share item is pinned to the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareAsAction) {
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
        // The refresh item is kept only for playlists that can be refreshed, and a refresh started
        // before the menu existed now starts its spinner.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands over to an overload in the base class that takes the inflater and a boolean; the
        // two-argument form is not used.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load repeats the content ad load done in onCreate, into the same layout.
        super.onDelayedAdLoad();
        
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the metadata task stops its onPostExecute from running, so no dialog is
        // posted for a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackInfoItem = null;
        // Only the reference is dropped; the unbind itself happens in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int resId = item.getItemId();
        boolean handled = false;
        switch (resId) {
            // Always answers with a "no current track" toast; it does not look at the playlist.
            case R.id.goto_current_track:
            {
                String msg = getString(R.string.no_current_track);
                Toast.makeText(
                        Audio358293.this,
                        msg,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
            }
                break;

            case R.id.refresh:
                // The scroll position is saved before the refresh because the expanded list will
                // be redrawn from scratch and refreshPlaylistView scrolls back to the saved row.
                savePlaybackState();

                expandPlaylist();

                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String text = "";
                // With a prepared service the text comes from the service's now-playing text,
                // unless it is the "no track" string, plus the playing item's uri when shareable.
                // Otherwise the local list's current track is used, and as a last resort the
                // accent colour name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && 
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && 
                        playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(
                            playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AccentColors.getName(this, 
                                    accentColor));
                } 

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            // The shuffle items leave handled false, so the method's result comes from the base
            // class after the mode has been set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Stops the service if bound; the item counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio358293.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Items not handled here are offered to the base class.
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(
                R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                boolean isSequential = mode == Playlist.ShuffleMode.SEQUENTIAL;
                // Checks the submenu entry matching the saved shuffle mode; the menu is expected
                // to group these as checkable items, so checking one clears the other.
                MenuItem currentItem = submenu.findItem(isSequential ? 
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(
                R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int currentId = R.id.repeat_mode_off;
                // Any mode besides ALL_TRACKS and ONE_TRACK marks "off".
                switch (mode) {
                    case ALL_TRACKS:
                        currentId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        currentId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        currentId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem currentItem = submenu.findItem(currentId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row, the player state and the current track each time the
        // screen loses focus.
        savePlaybackState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it true again if the pause is
        // part of a configuration change.
        retainingConfiguration = false;
    }

    /**
     * Fills the dialogs each time they are shown. For the info dialog every section is shown with
     * its text or hidden with its heading and divider when empty. For the waiting dialog the fetch
     * for the pending item starts here: live streams use MetadataFetchTask, assets use
     * AssetMetadataTask, and other tracks use StreamInfoTask, each reporting back through a
     * listener that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(
                id,
                dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fields are filled only while showingTrackInfo is true and the dialog view exists;
            // otherwise the dialog keeps what it showed last.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = "";
                    // An empty title shows a "no title" text, so the dialog never has a blank
                    // first line.
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(
                                R.string.track_has_no_title);
                    }

                    titleText.setText(text);
                }
                View artistHeading = 
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = 
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // The artist, album, year, stream status and description sections follow one
                // pattern: text present shows the heading, divider and text, otherwise all three
                // are hidden.
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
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

                View albumHeading = 
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine = 
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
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

                View yearHeading = 
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine = 
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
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

                View shoutcastHeading = 
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = 
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading = 
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = 
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText
                                .setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is restored only when a description is shown, since it is the
                        // part that can be long enough to scroll.
                        final ScrollView scrollView = (ScrollView) 
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting runs scrollTo after the dialog has been laid out; scrolling
                            // before layout would be limited by a view that has no size yet,
                            // leaving it at the top.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, 
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            {
                // A null pending item, for example when no track was chosen, posts the failure
                // runnable so the waiting dialog does not stay open.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    final boolean isLive = item.type.isLiveStream();
                    if (isLive) {
                        // Only request the stream page again if it is not
                        // the one that failed last time.
                        final String a7Url = item.uri;
                        // A live stream whose uri equals lastFailedHtml is not fetched again; the
                        // dialog opens with an empty stream status instead.
                        if (isNewFailedHtml(a7Url)) {
                            pendingTrackInfoItem = item;
                            // The listener gets both the activity and the item, so when the fetch
                            // ends it can show info for this item even though pendingTrackInfoItem
                            // may have changed.
                            final MetadataFetchTask.DownloadListener listener = 
                                    new Audio358293$TrackInfoDownloadListener(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(
                                    listener);
                            pendingTask = fetchTask;
                            fetchTask.execute(new String[] { a7Url });
                        } else {
                            showTrackInfo(
                                    item,
                                    StreamStatus.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener arg = new Audio358293$TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask am = 
                                    new AssetMetadataTask(arg);
                            pendingTask = am;

                            try {
                                String filename = item.uri;
                                // The asset path is folder plus "/" plus the track's uri when the
                                // playlist has a folder. Example: folder "audio" and uri "a.mp3"
                                // give "audio/a.mp3"; no folder or "" gives "a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                String path = (folder != null && !"".equals(folder)) ? 
                                        (folder + "/" + filename) : filename;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                am.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A missing asset clears the pending task and item, then opens the
                                // info dialog with what the item itself knows.
                                pendingTask = null;
                                pendingTrackInfoItem = null;
                                // The info dialog is posted because onPrepareDialog runs inside
                                // showDialog for the wait dialog.
                                if (handler != null) {
                                    handler.post(new Audio358293$ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset, non-live tracks are read from their uri by
                            // StreamInfoTask.
                            StreamInfoTask sit = new StreamInfoTask(arg);
                            pendingTask = sit;
                            sit.execute(new String[] { 
                                    item.uri });
                        }
                    }
                }
 else {
                    if (handler != null) {
                        handler.post(new Audio358293$TrackInfoFailedRunnable(this));
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only playlists handled by the manager are checked again on restart, after an ad refresh.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio358293_PlaylistManager
                    .readStatus(this);
            // A list expanded while the screen was stopped is fetched by expanding again; a list
            // only saved is reloaded from the file with a one-day maximum age.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Adds nothing to the base class; all restored state is read in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Adds nothing to the base class; binding and receivers are handled in onStart.
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running; onCreate treats its presence as
        // a dialog to restore.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(
                    GETTING_TRACK_INFO,
                    pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastFailedHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = 
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(
                        TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }
        outState.putString(
                TRACK_INFO_TITLE,
                trackInfoTitle);
        outState.putString(
                TRACK_INFO_ALBUM,
                trackInfoAlbum);
        outState.putString(
                TRACK_INFO_ARTIST,
                trackInfoArtist);
        outState.putString(
                TRACK_INFO_YEAR,
                trackInfoYear);
        outState.putString(
                TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        outState.putString(
                TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        // Saved under the START_PROGRESS_WHEN_ACTION_READY key because it means "start the spinner
        // once the menu item exists".
        outState.putBoolean(
                START_PROGRESS_WHEN_ACTION_READY,
                refreshInProgress);
        outState.putBoolean(
                NEED_REFRESH_ACTION,
                needRefreshAction);
        outState.putBoolean(
                PLAYLIST_IS_EXPANDABLE,
                playlistExpandable);
        // The title text survives rotation under this key and is reapplied in onCreate.
        outState.putString("StatusText", statusText);
    }

    /**
     * These view references are looked up lazily by the setters; onStop and playTrack null some of
     * them so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The list shown by the adapter; after a service connection with the same playlist it is the
     * very object the service plays.
     */
    private Playlist playlist;
    private AudioCacheController cacheMonitor;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when the player service connects and cleared in onDestroy; most handlers do nothing
     * while it is null.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; cache menu actions fall back to starting the service
     * with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The running reconciliation task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound is true between connection and unbind; serviceBinding marks a bind already
     * requested, so onStart does not bind twice while the first bind is still connecting.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Tracks the cache service connection; the disconnect callback clears it along with
     * cacheMonitor.
     */
    private boolean cacheBound;

    /**
     * Binds the player service, registers the three receivers and refreshes the controls. Until
     * the connection callback runs, updatePlayerControls finds no service and shows the idle
     * state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read on every start, so a changed preference applies after returning
        // to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with an explicit START action and BIND_AUTO_CREATE creates the service if
        // needed; playerConnection receives the binder.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent playerIntent = new Intent(
                    "com.mivorio.dev605364.app826250.audio.action.START", 
                    null,
                    this, 
                    AudioService.class);
            playerIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE",
                    0);
            bindService(
                    playerIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev605364.app826250.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev605364.app826250.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, 
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev605364.app826250.Audio358293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev605364.app826250.Audio358293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev605364.app826250.Audio358293.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev605364.app826250.Audio358293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev605364.app826250.Audio358293.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, 
                        filter);
            }
        }

        // Runs before the service is bound, so the first call shows idle controls;
        // onServiceConnected calls it again.
        updatePlayerControls();
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev605364.app826250.Audio358293.PlaylistManager.action.LOAD", null,
                this, 
                Audio358293_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME",
                PLAYLIST_SAVE_FILENAME);
        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Runs when the player service binds: the service object is taken from the binder, the
     * controls and blink state are synced, and the activity and service agree on one list. A
     * service with an empty list takes the activity's list; a service already playing the same
     * playlist gives its instance to the activity and adapter, so both edit the same object. Then
     * a pending autoplay or reload starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service) {
            // Associate our local references
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service behind a reference with get, so the result can be null;
            // the code below checks it before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Sync the UI with the service now that we are bound
            updatePlayerControls();

            // A service already paused on this list makes the time blink as soon as the screen
            // connects.
            if (audioService != null && 
                    isPlayingThisPlaylist() && 
                    audioService.getState()
                            == 
                            AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a null or zero-length list is not disturbed by taking this list,
                // and auto-resume is turned off so it stays idle.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Empty playlist, so tell the service to play from our list
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's object means later index and mode changes on either
                    // side are seen by both without copying.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;

                    audioService.setAutoResume(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) trackList
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An intent-requested track plays first; otherwise a pending reload plays track 0.
                // Both requests are cleared after use so a reconnection does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            // Button icons follow the saved modes once the service is known.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears the flag; audioService keeps pointing at the old object until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds, it is told which file holds the cache records, and the records
     * kept under the preferences name are merged into that file and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(AUDIO_CACHE_SAVE_FILENAME);
            audioCacheService.mergeAndDelete(AUDIO_CACHE_PREFS_NAME);
        }

        // Clears the flag and the cache monitor; audioCacheService itself is left set.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop only when the manager is not already saving or expanding,
        // so a running expansion's save is not overwritten with an older list.
        if (playlistExpandable && !Audio358293_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The reconciliation task is cancelled because its results only matter while the list is
        // on screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect
        if (serviceBound) {
            // Unbinding resets both flags so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so updatePlayerControls and setTrackTitleText look these views up again after
        // the restart.
        titleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
        }
        // Stops the spinner and its deferred-start flag, so the spinner does not reappear for a
        // refresh still running when the screen returns.
        stopRefreshAnimation();
    }

    /**
     * Set in onCreate from the default display; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Starts an expansion of the playlist in the manager service and shows the spinner. The
     * manager receives a list built from the expander without calling addTracks, with the current
     * modes and the class name as id; the track resource arrays travel as ids in the intent, and
     * the manager is asked to save after expanding. The outcome arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev605364.app826250.Audio358293.PlaylistManager.action.EXPAND", 
                null,
                getApplicationContext(), 
                Audio358293_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

        pe.path = "Audio358293/playlist_826250_605364_358293";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.id = Audio358293.this.getClass().getName();
        // The manager's current playlist is a static handoff: it is set before the service starts
        // so the service finds it, and the receivers read the result back from the same place.
        Audio358293_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra(
                "com.mivorio.dev605364.app826250.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio358293_track_files);
        intent.putExtra(
                "com.mivorio.dev605364.app826250.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio358293_track_titles);
        intent.putExtra(
                "com.mivorio.dev605364.app826250.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio358293_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev605364.app826250.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio358293_track_types);
        intent.putExtra(
                "com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME",
                PLAYLIST_SAVE_FILENAME);
        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Starting the spinner after startService means it shows even when the menu is not built
        // yet, through the deferred flag.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list and scrolls back to the saved row, then handles a
     * pending autoplay or reload. The adapter is created once and afterwards only given the new
     * list. A requested track plays only when the service is stopped, or paused on a different
     * list, so it does not interrupt music the user is playing; the request is cleared either way.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }

        // Update the adapter if it exists, otherwise
        //create the adapter.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio358293));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore position in list
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The saved row comes from savePlaybackState; with nothing saved the list starts at row 0.
        if (prefs != null) {
            final int initialIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(initialIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (reloadPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            } else {
                // With no autoplay or reload pending there is nothing left to do, and
                // reloadPending stays false.
                return;
            }
            // Reached only after one of the two request branches ran, so the reload request is
            // consumed even when nothing played.
            reloadPending = false;
        }
    }

    /**
     * Plays one track of this list: marks it current, checks the adapter has an item there, hands
     * the list to the service and sends a play command with the index. Indexes the adapter has no
     * item for do nothing beyond changing the local current index; with no bound service the same
     * holds.
     */
    private void playTrack(int index) {
        // Tell the service to play from our list
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) trackList
                .getAdapter();

        // Make sure the track exists in the list
        AudioItem a = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        // getItem on the adapter guards the index; the service is only sent indexes the adapter
        // could resolve.
        if (a != null && audioService != null) {

            // The service is given this list each time so the index in the play intent refers to
            // these tracks even when the service was playing another list.
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Bind if necessary and send the "play" command
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(
                    "com.mivorio.dev605364.app826250.extra.TRACK_INDEX",
                    index);
            startService(intent);

            // Clearing titleView makes the next title update look the view up again.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the controls; when bound they are refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(
                        intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // One preferences file holds both PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev605364.app826250.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved shuffle mode, SEQUENTIAL when none is saved. A saved name that is not a
     * ShuffleMode constant makes valueOf throw. The fallback to the list, the service or
     * SEQUENTIAL runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final String shuffleModeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies a shuffle mode to both lists, updates the icon, saves the mode and optionally
     * toasts. Switching to SHUFFLE reorders the local list. The service's list is reordered only
     * when there is no local list or hasSameOrder says the two orders differ, so a service list
     * that already follows the local order is not given a second, different order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Shuffle if necessary
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Shuffle the service list only if it is not in the same order
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                final Playlist activityPlaylist = playlist;
                if (activityPlaylist == null ||
                        !servicePlaylist.hasSameOrder(activityPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(mode);

        // Save
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(
                        "PLAYLIST_MODE",
                        mode.name());
                // commit writes synchronously, so getShuffleMode reads the new mode right after
                // this call.
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the saved repeat mode, OFF when none is saved, with the same valueOf and fallback
     * rules as getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final String repeatModeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Applies a repeat mode through the service's setter, then to the local list, the icon and the
     * saved preferences; with no service only the local side changes until the service binds.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        // Save
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(
                        "REPEAT_MODE",
                        mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and then re-texted, so repeated messages
            // reuse it.
            if (toast == null) {
                toast = Toast.makeText(
                        Audio358293.this,
                        "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE paints the icon in the active colour; SEQUENTIAL and any other value reset the
     * shuffle drawable and paint it with the tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(
                            activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat mode on its icon: ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the
     * repeat drawable, both in the active colour, and OFF the repeat drawable in the tint.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(
                            activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(primaryColor);
                    repeatButton.setColorFilter(
                            activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Called when a track info fetch ends. The pending task and item are cleared at once; the
     * dialog work is posted to the main handler because the caller may not be on the main thread,
     * and it removes the waiting dialog, fills the info fields and shows the info dialog. Artist,
     * album and year are cleared because no fetch in this class fills them.
     */
    void showTrackInfo(final AudioItem tii, final StreamStatus ti) {
        pendingTask = null;
        pendingTrackInfoItem = null;
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null or empty status means the fetch gave nothing, so only the track title
                    // shows and the stream section is hidden.
                    if (ti == null || ti == StreamStatus.empty()) {
                        trackInfoTitle = tii.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System
                                .getProperty("line.separator");
                        // A non-empty song title is added under the track title after a blank
                        // line. Example: title "Radio" and song "Tune" give "Radio", an empty
                        // line, then "Tune".
                        trackInfoTitle = (ti.getSongTitle().length() > 0) ? 
                                        tii.title + separator + 
                                            separator + 
                                            ti.getSongTitle() : 
                                                tii.title;
                        // Any non-zero status shows "online", zero shows "offline".
                        String status = 
                                getString(
                                    ti.status != 
                                            0 ? 
                                    R.string.metadata_status_online : 
                                        R.string.metadata_status_offline);
                        // The listener counts and bitrate go on separate lines, using the platform
                        // line separator, and make up the stream section.
                        String liveness = getString(
                                                R.string.metadata_current_listeners,
                                                ti.currentListeners,
                                                ti.uniqueListeners);
                        liveness += separator + 
                                            getString(
                                                R.string.metadata_peak_listeners,
                                                ti.peakListeners);
                        liveness += separator + 
                                            getString(
                                                R.string.metadata_max_listeners,
                                                ti.maxListeners);
                        String bitrate = 
                                getString(
                                    R.string.metadata_bitrate,
                                    ti.bitrate);
                        trackInfoShoutcast = status + separator + liveness +
                                separator + bitrate;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = tii.description;
                    // A new dialog starts at the top; only a restored dialog uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the
                    // fields.
                    showDialog(DIALOG_TRACK_INFO);
                    final String a7Url = tii.uri;
                    isNewFailedHtml(a7Url);
                }
            });
        }
    }

    /**
     * Asks the manager service to save the current list to the playlist file; the list is handed
     * over through the manager's static current playlist, so that must be set before the service
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev605364.app826250.Audio358293.PlaylistManager.action.SAVE",
                null,
                this,
                Audio358293_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME",
                PLAYLIST_SAVE_FILENAME);
        Audio358293_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row, the list's player state and its current index for later
     * restoration; nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (trackLayoutManager == null) {
            return;
        }

        int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 comes back when no row is completely visible, for example an empty list, and row 0 is
        // saved instead.
        if (index == 
                -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putInt("listIndex", index);
                if (playlist != null) {
                    // The list's playerState must be non-null here, since name is called on it.
                    e.putString("playerState",
                            playlist.playerState.name());
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }
                e.commit();
            }
        }
    }

    /**
     * True when a uri is present and differs from the last failing one; a null uri is never
     * treated as new. lastFailedHtml is volatile so a write from another thread is seen by this
     * check.
     */
    private boolean isNewFailedHtml(final String a7Url) {
        return a7Url != 
                null &&
                !a7Url.equals(
                lastFailedHtml);
    }

    /**
     * Track info listener steps: the fetch is over, the dialog opens at the top, and no item is
     * pending any more.
     */
    static void resetTrackInfoState(Audio358293 activity) {
        // Package-private static helpers, so listener classes in the same package can reach these
        // fields without them being public.
        activity.pendingTask = null;
    }

    static void updateTrackInfoViews(Audio358293 activity) {
        // Next showing of the info dialog starts scrolled to the top.
        activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoViews(Audio358293 activity) {
        // With no pending item, onSaveInstanceState stops saving it and a rotation will not
        // restart the fetch.
        activity.pendingTrackInfoItem = null;
    }

    /**
     * The running info fetch; the wait dialog's cancel and onDestroy cancel it, and showTrackInfo
     * clears it when results arrive.
     */
    MetadataTask pendingTask;
    /**
     * Inflated in onCreateDialog and read in onPrepareDialog and onSaveInstanceState; null until
     * the info dialog has been created.
     */
    private View trackInfoView;
    /**
     * The uri of the last live stream whose page failed; isNewFailedHtml compares against it to
     * avoid refetching it.
     */
    volatile String lastFailedHtml;
    /**
     * Scroll offset of the description, saved on rotation and applied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Saved with putParcelable, so AudioItem must be Parcelable; non-null means a fetch was in
     * progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * These strings are the info dialog's content: set by showTrackInfo, saved on rotation, and
     * read by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * True only when the service is bound, this screen has a list, and that list is the same
     * playlist as the service's. Controls, receivers and button states all gate on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && 
                playlist != null &&
                playlist.isSameAs( 
                        audioService.getPlaylist());
    }

    /**
     * The total time view is looked up once and cached; the text is dropped when the view does not
     * exist.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The last title text set, kept even when the title view is missing, so it can be saved and
     * compared with the "no track" string.
     */
    private String statusText;

    private void setTrackTitleText(String title) {
        // statusText is updated before the view so the saved and compared value follows the latest
        // request, even when no view is found.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Like the other setters, finds the view once and then reuses it.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause pair in line with the service. With no
     * service or another list playing, everything resets to zero and "no track", and the blink
     * stops. Otherwise the bar's range and position come from the service when prepared, the
     * one-second ticker starts if playing, and a seek listener is attached.
     */
    private void updatePlayerControls() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        //If not playing this playlist, disable until user interaction
        if (audioService == null || !isPlayingThisPlaylist()) {
            // The bar is disabled so dragging it cannot seek a track from another list.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            //Reset common views
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();

            // Now tell the list
            final RecyclerView.Adapter a = trackList.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
            return;
        }

        // Enable playback controls
        seekBar.setEnabled(true);

        // Duration and position are read only from a prepared service; before that the bar stays
        // at 0 with its old maximum.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when it is missing, empty or "no track", so an error or
            // text set by a broadcast is not overwritten here.
            if (titleView == null || statusText == null || statusText.equals(
                    getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            String timeText = "";
            // A position of -1 means none is known, so the bar and text show 0 and "0:00"; the
            // duration uses the same rule.
            if (pos != -1) {
                seekBar.setProgress(pos);
                timeText = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);

            int duration = audioService.getDuration();
            timeText = "";
            if (duration != -1) {
                timeText = TimeFormatter.format(duration);
            } else {
                timeText = "0:00";
            }
            setTotalTimeText(timeText);
            // While playing, the bar advances through progressTicker, one post per second.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTicker, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is replaced on every call; only user drags seek, and only while this list
        // is playing, but the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar bar,
                    int progress,
                    boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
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

        // The play/pause pair ends matching the service's playing state.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and when this list is the one playing;
        // otherwise the play button shows. Exactly one of the two is visible.
        boolean showPauseButton = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each run flips the time view's visibility; blinkVisible starts false, so the first run hides
     * the time and the next shows it again. Nothing happens until the time view has been looked
     * up.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Blink the time
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * The next visibility the blink runnable will apply.
     */
    private boolean blinkVisible = false;

    /**
     * Stops the blink and forces the time visible, so it never stays hidden after a blink that
     * ended while invisible. Does nothing if the time view is not known yet.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the bar and elapsed time from the service every second, re-posting itself only while
     * the service is playing, so it stops by itself on pause or stop. A missing service or bar
     * ends it.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService == null
                    || seekBar == null) {
                return;
            }

            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                // A position of -1 is passed to the bar as is; ProgressBar clamps it to its
                // minimum, and the text shows "0:00".
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Re-post the ticker to keep the seek bar moving
                seekBar.postDelayed(progressTicker, 1000);
            }
        }
    };
    /**
     * Created with the activity on the main thread, so runnables posted from showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * All true here; they decide which context menu entries exist and which share behaviour the
     * options menu uses.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
}
