/*
 * Robolectric tests for AudioService with a playlist built from resource arrays whose tracks 0, 1
 * and 2 are titled Sunrise, Daybreak and Dew. Intents go straight to onStartCommand, and events()
 * flattens the local broadcasts into one string per step. Advancing the main looper by 3100 ms
 * carries playback past the end of a 3000 ms track, which exercises each repeat mode. A last test
 * sends a play intent for a second playlist and checks that the service loads it before playing.
 */
package com.mivorio.dev605364.app826250;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
  private static final String P = "com.mivorio.dev605364.app826250.";

  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;
  private Playlist playlist;
  private Broadcasts broadcasts;

  @Before
  public void setUp() throws Exception
  {
    // The manager is reset before the receivers are created so that broadcasts from an earlier
    // test are not collected.
    Broadcasts.reset();
    Device.registerMedia(app);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio357355_track_files,
            R.array.Audio357355_track_titles, R.array.Audio357355_track_descriptions, R.array.Audio357355_track_types);
    expander.id = P + "Audio357355";
    expander.path = "Audio357355/playlist_826250_605364_357355";
    playlist = expander.build();
    service = Robolectric.buildService(AudioService.class).create().get();
    service.setPlaylist(playlist);
    broadcasts = new Broadcasts(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
            P + "broadcast.TRACK_CHANGED", P + "broadcast.POSITION_CHANGED", P + "broadcast.ERROR");
  }

  private void send(String action, int trackIndex)
  {
    Intent intent = new Intent(action, null, app, AudioService.class);
    if (trackIndex >= 0) {
      // Passing -1 leaves the TRACK_INDEX extra out entirely.
      intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
    }
    service.onStartCommand(intent, 0, 1);
  }

  /**
   * The broadcasts so far: a state's name, a now-playing text, "track" for a new track and "@"
   * with a seek position.
   */
  private String events()
  {
    // Idling the main looper first delivers pending local broadcasts and posted callbacks;
    // clearing afterwards makes each call return only new events.
    shadowOf(Looper.getMainLooper()).idle();
    StringBuilder sb = new StringBuilder();
    for (Intent intent : broadcasts.received) {
      String action = intent.getAction();
      if (action.endsWith("STATE_CHANGED")) {
        sb.append(intent.getStringExtra(P + "extra.STATE"));
      }
      else if (action.endsWith("NOW_PLAYING_TEXT_CHANGED")) {
        sb.append(intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
      }
      else if (action.endsWith("TRACK_CHANGED")) {
        sb.append("track");
      }
      else if (action.endsWith("POSITION_CHANGED")) {
        sb.append("@").append(intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
      }
      else {
        sb.append("error:").append(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
      }
      sb.append(' ');
    }
    broadcasts.received.clear();
    return sb.toString().trim();
  }

  @Test
  public void playsPausesSkipsSeeksAndStops()
  {
    send(service.getPlayAction(), 0);
    // Starting a track broadcasts TRACK_CHANGED, then the title as now-playing text, then
    // Preparing and Playing.
    assertEquals("track Sunrise Preparing Playing", events());
    assertEquals(3000, service.getDuration());
    assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

    send(service.getPauseAction(), -1);
    send(service.getPlayAction(), 0);
    // Playing the same index after a pause only resumes it: no track change and no Preparing.
    assertEquals("Paused Playing", events());

    send(service.getNextAction(), -1);
    assertEquals("track Daybreak Preparing Playing", events());
    assertEquals(1, playlist.getCurrentIndex());

    send(service.getPreviousAction(), -1);
    assertEquals("track Sunrise Preparing Playing", events());

    service.seekTo(1500);
    assertEquals("@1500", events());

    send(service.getStopAction(), -1);
    assertEquals("Stopped", events());
    // After stop the service reports position -1.
    assertEquals(-1, service.getPosition());
  }

  @Test
  public void theEndOfATrackFollowsTheRepeatMode()
  {
    send(service.getPlayAction(), 2);
    events();

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    // With ONE_TRACK the end of track 2 only seeks back to 0, so the same track keeps playing.
    assertEquals("@0", events());
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals("Dew", service.getCurrentItem().title);

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    // With ALL_TRACKS the end of track 2 wraps to track 0 as a full track change.
    assertEquals("track Sunrise Preparing Playing", events());
    assertEquals(0, playlist.getCurrentIndex());

    send(service.getPlayAction(), 2);
    events();
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    // With OFF the end of track 2 stops playback.
    assertEquals("Stopped", events());
  }

  @Test
  public void aPlayForAnotherListLoadsItFirst() throws Exception
  {
    Playlist.PlaylistExpander bells = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio358289_track_files,
            R.array.Audio358289_track_titles, R.array.Audio358289_track_descriptions, R.array.Audio358289_track_types);
    bells.id = P + "Audio358289";
    bells.path = "Audio358289/playlist_826250_605364_358289";
    // The second list is saved to this file so that the load intent below can read it back.
    new Playlist.PlaylistLoader(bells.build()).save(app, "Audio358289_playlist.json");
    AudioService audio = Device.startAudioService();
    audio.setPlaylist(playlist);

    Intent load = Audio358289_PlaylistManager.createLoadIntent(app, "Audio358289_playlist.json");
    // The play intent names a different PLAYLIST_ID and carries a PendingIntent that loads it; the
    // service must switch lists and then play index 1, which is "High Bell".
    app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
            .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", P + "Audio358289")
            .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, 7, load, 0)));
    Device.runStartedServices();
    assertEquals(P + "Audio358289", audio.getPlaylist().id);
    assertEquals("High Bell", audio.getCurrentItem().title);
    assertEquals(AudioService.PlaybackState.Playing, audio.getState());
  }
}
