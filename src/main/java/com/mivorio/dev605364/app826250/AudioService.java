/*
 * Owns one MediaPlayer and plays the list a screen hands it. It keeps a single state that it
 * mirrors into the list, the foreground notification and STATE_CHANGED broadcasts. Bound screens
 * call the public methods through ServiceBinder, while transport commands, including the
 * notification buttons, arrive as start intents. The static instance and the main-thread Handler
 * let static callbacks reach the live service: onPlaylistLoaded completes a deferred PLAY and
 * onPlaylistExpanded flags that the held list was rebuilt. Reaching Stopped ends the foreground
 * and calls stopSelf.
 */
package com.mivorio.dev605364.app826250;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist. Screens bind it to hand over their list and read its state, and
 * send it PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it answers with local broadcasts and
 * shows a notification with the same controls while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
  /**
   * Preparing lasts from play() until onPrepared; only Playing and Paused have a prepared player.
   */
  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  private static final String PACKAGE = "com.mivorio.dev605364.app826250.";
  private static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
  private static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
  private static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
  private static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";
  private static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
  private static final String CHANNEL_ID = "audio_player";
  private static final int NOTIFICATION_ID = 1;

  /**
   * Set in onCreate and cleared in onDestroy only if it still points to this service, so an older
   * service's teardown cannot clear a newer one.
   */
  private static volatile AudioService instance;
  /**
   * The static callbacks post their work here so that it touches the service's fields on the main
   * thread, like the lifecycle methods do.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Where in ms the next PLAY starts its track; cleared once used.
   */
  public int startPosition;

  private Playlist playlist;
  /**
   * Used while no list is held; once a list is held, its own repeatMode wins.
   */
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  /**
   * Decides whether a deferred PLAY starts playback once its list arrives; onPlay sets it and
   * bound screens can change it.
   */
  private boolean autoResume;
  /**
   * Set by onPlaylistExpanded and consumed by the next matching setPlaylist.
   */
  private boolean superseded;
  private AudioItem currentItem;
  private PlaybackState state = PlaybackState.Stopped;
  private String nowPlayingText;
  private MediaPlayer player;
  /**
   * True only between onPrepared and releasePlayer; every player call that needs a prepared player
   * checks it.
   */
  private boolean prepared;
  private boolean streaming;
  /**
   * The id of the list a deferred PLAY is waiting for; null means nothing is pending, and both
   * stop and a cancelled load intent reset it.
   */
  private String pendingPlaylistId;
  private int pendingTrackIndex;
  private LocalBroadcastManager broadcastManager;

  /**
   * Finishes a PLAY that waited for its playlist file to be loaded.
   */
  static void onPlaylistLoaded(final Playlist playlist)
  {
    mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        AudioService service = instance;
        // A list that is not the awaited one is ignored, e.g. one that finishes loading after STOP
        // has cleared pendingPlaylistId.
        if ((service != null) && (playlist != null) && (service.pendingPlaylistId != null)
                && service.pendingPlaylistId.equals(playlist.id)) {
          service.pendingPlaylistId = null;
          service.setPlaylist(playlist);
          // With autoResume off, the list is taken over but nothing starts.
          if (service.autoResume) {
            service.play(service.pendingTrackIndex);
          }
        }
      }
    });
  }

  /**
   * The held list has been expanded anew: the playing track is looked up in the expanded list
   * when the screen hands it over.
   */
  static void onPlaylistExpanded(final Playlist source)
  {
    mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        AudioService service = instance;
        // Lists are matched by id, not by object, because an expanded list is a new object with
        // the same id.
        if ((service != null) && (source != null) && (service.playlist != null)
                && (source.id != null) && source.id.equals(service.playlist.id)) {
          service.superseded = true;
        }
      }
    });
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
    nowPlayingText = getString(R.string.no_track);
  }

  @Override
  public void onDestroy()
  {
    releasePlayer();
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A null intent or an unknown action changes nothing.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      onPlay(intent);
    }
    else if (ACTION_PAUSE.equals(action)) {
      pause();
    }
    else if (ACTION_STOP.equals(action)) {
      stop();
    }
    else if (ACTION_NEXT.equals(action)) {
      // When next returns false, the current playback is left as it is.
      if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
        play(playlist.getCurrentIndex());
      }
    }
    else if (ACTION_PREVIOUS.equals(action)) {
      if (playlist != null) {
        // The result of previous is ignored, so the current index is replayed either way.
        playlist.previous();
        play(playlist.getCurrentIndex());
      }
    }
    // The system will not recreate the service on its own after killing it.
    return START_NOT_STICKY;
  }

  /**
   * A PLAY for another screen's list (sent when a download finishes) first has that list loaded
   * by its PlaylistManager; onPlaylistLoaded then plays the track.
   */
  private void onPlay(Intent intent)
  {
    // Without a TRACK_INDEX extra, the index is the held list's current index, or 0 when no list
    // is held.
    int index = intent.getIntExtra(PACKAGE + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    String playlistId = intent.getStringExtra(PACKAGE + "extra.PLAYLIST_ID");
    // Playback is deferred only when an id is given that differs from the held list's id; a PLAY
    // naming the held list, or no list, plays at once.
    if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
      PendingIntent loadIntent = intent.getParcelableExtra(PACKAGE + "extra.PLAYLIST_LOAD_INTENT");
      pendingPlaylistId = playlistId;
      pendingTrackIndex = index;
      autoResume = true;
      String title = intent.getStringExtra(PACKAGE + "extra.TITLE");
      // The service enters the foreground at once so it keeps running while the list loads; the
      // intent's title is shown when supplied.
      startForeground(NOTIFICATION_ID, buildNotification(title != null ? title : nowPlayingText));
      if (loadIntent != null) {
        try {
          loadIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
          // A cancelled load intent drops the wait, so a later onPlaylistLoaded for that id is
          // ignored.
          pendingPlaylistId = null;
        }
      }
      return;
    }
    play(index);
  }

  /**
   * Plays the track at index from startPosition, or resumes it when it is the paused track. Index
   * -1 (no track chosen yet) plays the list's first track in play order.
   */
  private void play(int index)
  {
    // -1 is reset and then advanced with MANUAL, so the list's play order, including any shuffle,
    // picks the first track.
    if ((playlist != null) && (index == -1)) {
      playlist.setCurrentIndex(-1);
      playlist.next(Playlist.AdvanceReason.MANUAL);
      index = playlist.getCurrentIndex();
    }
    if ((playlist == null) || !playlist.isValidIndex(index)) {
      return;
    }
    AudioItem item = playlist.getItem(index);
    playlist.setCurrentIndex(index);
    // Only a paused, prepared player on the same uri resumes; any other case builds a new player,
    // even for the same track, and starts from startPosition.
    if ((state == PlaybackState.Paused) && prepared && item.isSameAs(currentItem)) {
      player.start();
      setState(PlaybackState.Playing);
      return;
    }
    releasePlayer();
    currentItem = item;
    // The text falls back to the uri when the title is null or empty, e.g. title "" and uri
    // "x.mp3" show "x.mp3".
    nowPlayingText = (item.title != null) && (item.title.length() > 0) ? item.title : item.uri;
    broadcast(new Intent(PACKAGE + "broadcast.TRACK_CHANGED"));
    broadcast(new Intent(PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PACKAGE + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    setState(PlaybackState.Preparing);

    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    // A partial wake lock keeps the CPU running while the player plays with the screen off.
    player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    player.setOnSeekCompleteListener(this);
    try {
      if (item.isAsset()) {
        // The asset path is the folder plus the uri, e.g. folder "songs" and uri "a.mp3" open
        // "songs/a.mp3"; with no folder the uri is used alone.
        String path = (playlist.folder != null) && !playlist.folder.isEmpty() ? playlist.folder + "/" + item.uri : item.uri;
        AssetFileDescriptor afd = getAssets().openFd(path);
        try {
          player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        finally {
          // The player keeps its own access to the data, so the descriptor can be closed as soon
          // as setDataSource returns.
          afd.close();
        }
        streaming = false;
      }
      else {
        player.setDataSource(item.uri);
        // Only http and https uris count as streaming; other non-asset uris, such as local paths,
        // do not.
        streaming = item.isShareableUri();
      }
      // Preparation runs asynchronously; onPrepared or onError takes over from here.
      player.prepareAsync();
    }
    catch (IOException | RuntimeException e) {
      // Any failure to open or configure the source broadcasts ERROR and stops, which also
      // releases the half-built player.
      fail(e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  private void pause()
  {
    // A pause during Preparing or Stopped is ignored.
    if ((state == PlaybackState.Playing) && prepared) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop()
  {
    releasePlayer();
    // Clearing the pending id keeps a list that finishes loading after STOP from starting
    // playback.
    pendingPlaylistId = null;
    setState(PlaybackState.Stopped);
  }

  private void fail(String message)
  {
    broadcast(new Intent(PACKAGE + "broadcast.ERROR").putExtra(PACKAGE + "extra.ERROR_MESSAGE", message));
    stop();
  }

  private void releasePlayer()
  {
    if (player != null) {
      player.release();
      player = null;
    }
    // prepared is reset even when no player existed.
    prepared = false;
  }

  /**
   * Copies the state into the held list, keeps the notification in step, then broadcasts it.
   */
  private void setState(PlaybackState newState)
  {
    state = newState;
    if (playlist != null) {
      playlist.playerState = newState;
    }
    // Only Stopped leaves the foreground and ends the service; every other state rebuilds the
    // notification so its icon and buttons follow the state.
    if (newState == PlaybackState.Stopped) {
      stopForeground(true);
      stopSelf();
    }
    else {
      startForeground(NOTIFICATION_ID, buildNotification(nowPlayingText));
    }
    broadcast(new Intent(PACKAGE + "broadcast.STATE_CHANGED").putExtra(PACKAGE + "extra.STATE", newState.name())
            .putExtra(PACKAGE + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
  }

  private void broadcast(Intent intent)
  {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  private android.app.Notification buildNotification(String text)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(state == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
            .setContentTitle(text)
            .setOngoing(true);
    if ((playlist != null) && (playlist.id != null)) {
      // The list id is used as the class name of the activity that the notification opens.
      Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
      builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
    }
    builder.addAction(android.R.drawable.ic_media_previous, "", serviceIntent(getPreviousAction()));
    // The middle button toggles: Pause while Playing, Play in every other state.
    if (state == PlaybackState.Playing) {
      builder.addAction(android.R.drawable.ic_media_pause, "", serviceIntent(getPauseAction()));
    }
    else {
      builder.addAction(android.R.drawable.ic_media_play, "", serviceIntent(getPlayAction()));
    }
    builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "", serviceIntent(getStopAction()));
    builder.addAction(android.R.drawable.ic_media_next, "", serviceIntent(getNextAction()));
    return builder.build();
  }

  private PendingIntent serviceIntent(String action)
  {
    // All actions share request code 0, but their PendingIntents stay separate because the intents
    // differ in action.
    return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
  }

  @Override
  public void onPrepared(MediaPlayer mp)
  {
    prepared = true;
    // The seek happens before start, and onSeekComplete then broadcasts the position.
    if (startPosition > 0) {
      mp.seekTo(startPosition);
    }
    startPosition = 0;
    mp.start();
    setState(PlaybackState.Playing);
  }

  /**
   * At a track's end the list moves on as its repeat mode says, or playback stops.
   */
  @Override
  public void onCompletion(MediaPlayer mp)
  {
    if ((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
      // When the next track has the same uri as the finished one, the existing player is rewound
      // and restarted instead of being rebuilt.
      if (playlist.getItem(playlist.getCurrentIndex()).isSameAs(currentItem)) {
        mp.seekTo(0);
        mp.start();
      }
      else {
        play(playlist.getCurrentIndex());
      }
    }
    else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    fail("Playback error (" + what + ", " + extra + ")");
    // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
    // afterwards.
    return true;
  }

  @Override
  public void onSeekComplete(MediaPlayer mp)
  {
    broadcast(new Intent(PACKAGE + "broadcast.POSITION_CHANGED").putExtra(PACKAGE + "extra.SEEK_POSITION", mp.getCurrentPosition()));
  }

  public Playlist getPlaylist()
  {
    return playlist;
  }

  /**
   * Takes the list without interrupting playback. A list expanded anew gets the playing track as
   * its current one.
   */
  public void setPlaylist(Playlist p)
  {
    // This runs only when the flag is set and the new list is a different object with the same id.
    // If the playing track is not found in it, the list keeps its own current index. The flag is
    // cleared either way.
    if (superseded && (p != null) && (playlist != null) && (p != playlist) && (currentItem != null)
            && (p.id != null) && p.id.equals(playlist.id)) {
      int index = p.indexOf(currentItem);
      if (index != -1) {
        p.setCurrentIndex(index);
      }
      superseded = false;
    }
    playlist = p;
    if (p != null) {
      // The incoming list gets the current state at once, so screens reading it see the right
      // state before the next change.
      p.playerState = state;
    }
  }

  public void setAutoResume(boolean on)
  {
    autoResume = on;
  }

  public AudioItem getCurrentItem()
  {
    return currentItem;
  }

  public PlaybackState getState()
  {
    return state;
  }

  public String getNowPlayingText()
  {
    return nowPlayingText;
  }

  public int getPosition()
  {
    // Returns -1 whenever no prepared player exists.
    return prepared ? player.getCurrentPosition() : -1;
  }

  public int getDuration()
  {
    // Also returns -1 for live streams, whose length is not a track duration.
    return prepared && (currentItem != null) && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
  }

  public void seekTo(int ms)
  {
    if (prepared) {
      player.seekTo(ms);
    }
  }

  public boolean isPlaying()
  {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused()
  {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped()
  {
    return state == PlaybackState.Stopped;
  }

  public boolean isPrepared()
  {
    // Requires both a prepared player and Playing or Paused.
    return prepared && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused));
  }

  public boolean isStreaming()
  {
    return streaming && (state != PlaybackState.Stopped);
  }

  public Playlist.RepeatMode getRepeatMode()
  {
    return playlist != null ? playlist.repeatMode : repeatMode;
  }

  public void setRepeatMode(Playlist.RepeatMode mode)
  {
    repeatMode = mode;
    // The mode is stored both locally and in the held list, so getRepeatMode still answers after
    // the list is dropped.
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode()
  {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public String getPlayAction()
  {
    return ACTION_PLAY;
  }

  public String getPauseAction()
  {
    return ACTION_PAUSE;
  }

  public String getStopAction()
  {
    return ACTION_STOP;
  }

  public String getPreviousAction()
  {
    return ACTION_PREVIOUS;
  }

  public String getNextAction()
  {
    return ACTION_NEXT;
  }
}
