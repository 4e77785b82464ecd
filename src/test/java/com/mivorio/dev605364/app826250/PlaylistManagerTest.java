package com.mivorio.dev605364.app826250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrackArrays.class)
public class PlaylistManagerTest
{
  private static final String PM = "com.mivorio.dev605364.app826250.Audio357355.PlaylistManager.";
  private static final String EXTRA = "com.mivorio.dev605364.app826250.PlaylistManager.extra.";

  private final Application app = RuntimeEnvironment.getApplication();
  private LocalServer server;
  private Broadcasts broadcasts;
  private Audio357355_PlaylistManager manager;

  static String feed(LocalServer server)
  {
    return "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Night Talks</title><link>http://example.org/</link><description>Talks at night</description>"
            + "<itunes:author>Ann</itunes:author><itunes:category text=\"Arts\"/>"
            + "<item><title>Episode 1</title><description>The first</description>"
            + "<enclosure url=\"" + server.url("/ep1.mp3") + "\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2 &amp; more</title><enclosure url=\"" + server.url("/ep2.mp3") + "\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
  }

  @Before
  public void setUp() throws Exception
  {
    Broadcasts.reset();
    server = new LocalServer();
    server.put("/feed.xml", "application/rss+xml", feed(server));
    ShadowTrackArrays.set(R.array.Audio357355_track_files, "sunrise.mp3", server.url("/feed.xml"));
    ShadowTrackArrays.set(R.array.Audio357355_track_titles, "Sunrise", "Night Talks");
    ShadowTrackArrays.set(R.array.Audio357355_track_descriptions, "A tone", "A feed");
    ShadowTrackArrays.set(R.array.Audio357355_track_types, "asset", "feed");
    broadcasts = new Broadcasts(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
            PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.ERROR");
    manager = Robolectric.buildIntentService(Audio357355_PlaylistManager.class).create().get();
    Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(app);
    source.id = "com.mivorio.dev605364.app826250.Audio357355";
    source.path = "Audio357355/playlist_826250_605364_357355";
    Audio357355_PlaylistManager.setPlaylist(source.build());
  }

  @After
  public void tearDown()
  {
    server.close();
    ShadowTrackArrays.clear();
  }

  private Intent expandIntent()
  {
    return new Intent(PM + "action.EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio357355_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio357355_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio357355_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio357355_track_types)
            .putExtra(EXTRA + "FILENAME", "Audio357355_playlist.json")
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private Intent loadIntent(String fileName, long maxAge)
  {
    return new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
  }

  @Test
  public void expandsTheFeedSavesAndLoadsTheFileBack() throws Exception
  {
    manager.onHandleIntent(expandIntent());
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions(null));
    assertEquals(PlaylistStatus.SAVED, Audio357355_PlaylistManager.getStatus(app));
    Playlist expanded = Audio357355_PlaylistManager.getPlaylist();
    assertEquals(3, expanded.size());
    assertEquals("Audio357355/playlist_826250_605364_357355", expanded.folder);
    assertEquals(server.url("/ep1.mp3"), expanded.getItem(1).uri);
    assertEquals("Episode 2 & more", expanded.getItem(2).title);
    assertEquals("Ann", expanded.getItem(2).artist);
    assertEquals("Night Talks", expanded.title);
    assertEquals("Arts", expanded.genre);

    manager.onHandleIntent(loadIntent("Audio357355_playlist.json", 86400000L));
    assertEquals(Arrays.asList("PLAYLIST_LOADED[" + "com.mivorio.dev605364.app826250.Audio357355" + "]"), broadcasts.actions(EXTRA + "PLAYLIST_ID"));
    assertEquals(PlaylistStatus.FRESH, Audio357355_PlaylistManager.getStatus(app));
    Playlist loaded = Audio357355_PlaylistManager.getPlaylist();
    assertTrue(loaded != expanded && loaded.isSameAs(expanded));
    assertEquals("Talks at night", loaded.description);
    assertEquals(AudioItem.TrackType.FILE, loaded.getItem(1).type);

    Thread.sleep(5);
    manager.onHandleIntent(loadIntent("Audio357355_playlist.json", 1L));
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED[STALE]"), broadcasts.actions(EXTRA + "STATUS"));

    manager.onHandleIntent(loadIntent("missing.json", 86400000L));
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED[NOT_FOUND]"), broadcasts.actions(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.NOT_FOUND, Audio357355_PlaylistManager.getStatus(app));
  }

  @Test
  public void aFeedThatCannotBeReadIsAnExpansionError()
  {
    server.put("/feed.xml", 500, "text/plain", new byte[0]);
    manager.onHandleIntent(expandIntent());
    assertEquals(Arrays.asList("ERROR[ERROR_EXPANDING]"), broadcasts.actions(EXTRA + "STATUS"));
  }

  @Test
  public void cancelStopsLaterJobs()
  {
    manager.onHandleIntent(expandIntent());
    broadcasts.actions(null);
    manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
    manager.onHandleIntent(loadIntent("Audio357355_playlist.json", 86400000L));
    assertEquals(Arrays.asList("ERROR[CANCELLED_LOADING]"), broadcasts.actions(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio357355_PlaylistManager.getStatus(app));
  }
}
