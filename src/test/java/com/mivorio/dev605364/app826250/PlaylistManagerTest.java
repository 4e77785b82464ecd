/*
 * Drives each screen's PlaylistManager directly. A created IntentService instance receives EXPAND
 * and LOAD intents through its reflected onHandleIntent, and CANCEL through onStartCommand.
 * Broadcasts records what the manager announces. Every manager is given Audio357355's track
 * arrays, replaced through ShadowTrackArrays with one asset tone and one RSS feed served by a
 * LocalServer, so the feed's items take the feed row's place on expansion. The manager's current
 * playlist and status are read through static methods chosen by signature.
 */
package com.mivorio.dev605364.app826250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each of the twelve PlaylistManagers, run by intent as a screen runs its own. Their static list
 * and status accessors have other names in each, so they are found by their types.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowTrackArrays.class)
public class PlaylistManagerTest
{
  /**
   * The name shown for each run is the screen name, such as "Audio357355".
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> managers()
  {
    List<Object[]> managers = new ArrayList<>();
    for (String screen : new String[]{"357355", "358289", "358293", "358392", "358395", "358401", "359404", "359410",
            "360065", "360125", "360129", "360131"}) {
      managers.add(new Object[]{"Audio" + screen});
    }
    return managers;
  }

  /**
   * The extra keys share one prefix across all managers. Actions and broadcasts carry the screen's
   * own prefix, kept in PM.
   */
  private static final String EXTRA = "com.mivorio.dev605364.app826250.PlaylistManager.extra.";

  private final String PM;
  private final Class<?> type;
  private final Application app = RuntimeEnvironment.getApplication();
  private LocalServer server;
  private Broadcasts broadcasts;
  private IntentService manager;
  private Method handle;

  public PlaylistManagerTest(String screen) throws ClassNotFoundException
  {
    PM = "com.mivorio.dev605364.app826250." + screen + ".PlaylistManager.";
    // For example, "Audio357355" loads
    // com.mivorio.dev605364.app826250.Audio357355_PlaylistManager.
    type = Class.forName("com.mivorio.dev605364.app826250." + screen + "_PlaylistManager");
  }

  /**
   * Returns the first declared static method with exactly this return type and parameter list. The
   * order of getDeclaredMethods is unspecified, so each signature must be unique in the class. If
   * none matches, the test fails.
   */
  private Method staticMethod(Class<?> returns, Class<?>... parameters)
  {
    for (Method method : type.getDeclaredMethods()) {
      if (Modifier.isStatic(method.getModifiers()) && (method.getReturnType() == returns)
              && Arrays.equals(method.getParameterTypes(), parameters)) {
        method.setAccessible(true);
        return method;
      }
    }
    throw new AssertionError(type + " has no static " + returns.getSimpleName() + Arrays.toString(parameters));
  }

  private Playlist current() throws ReflectiveOperationException
  {
    return (Playlist) staticMethod(Playlist.class).invoke(null);
  }

  private PlaylistStatus status() throws ReflectiveOperationException
  {
    // The status accessor takes a ContextWrapper, so the Application is passed as one.
    return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, app);
  }

  private void run(Intent intent) throws ReflectiveOperationException
  {
    handle.invoke(manager, intent);
  }

  /**
   * Builds two items whose enclosures point at the given server. The first has a description; the
   * second has a title with an escaped ampersand. The channel's title, description, itunes author
   * and category are what the assertions expect in the expanded playlist. ScreenTest reuses this
   * feed.
   */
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
    // The feed embeds server URLs, so it can only be built once the server has its port.
    server.put("/feed.xml", "application/rss+xml", feed(server));
    // Four parallel arrays: index 0 is the tone sunrise.mp3 and index 1 is the feed.
    ShadowTrackArrays.set(R.array.Audio357355_track_files, "sunrise.mp3", server.url("/feed.xml"));
    ShadowTrackArrays.set(R.array.Audio357355_track_titles, "Sunrise", "Night Talks");
    ShadowTrackArrays.set(R.array.Audio357355_track_descriptions, "A tone", "A feed");
    ShadowTrackArrays.set(R.array.Audio357355_track_types, "asset", "feed");
    // Listens for the five broadcasts under this manager's prefix.
    broadcasts = new Broadcasts(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
            PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.ERROR");
    manager = Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get();
    handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    // Seeds the manager's current playlist with one built for Audio357355, through the static
    // setter found by its void(Playlist) signature.
    Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(app);
    source.id = "com.mivorio.dev605364.app826250.Audio357355";
    source.path = "Audio357355/playlist_826250_605364_357355";
    staticMethod(void.class, Playlist.class).invoke(null, source.build());
  }

  @After
  public void tearDown()
  {
    server.close();
    ShadowTrackArrays.clear();
  }

  private Intent expandIntent()
  {
    // Passes the four array ids and the file name, and asks the manager to save once it has
    // expanded.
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
    // maxAge is in milliseconds. A saved file older than maxAge is reported as stale.
    return new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
  }

  @Test
  public void expandsTheFeedSavesAndLoadsTheFileBack() throws Exception
  {
    run(expandIntent());
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions(null));
    assertEquals(PlaylistStatus.SAVED, status());
    Playlist expanded = current();
    // 3 rows: the tone at 0, then the feed's two items at 1 and 2 in place of the feed row.
    assertEquals(3, expanded.size());
    assertEquals("Audio357355/playlist_826250_605364_357355", expanded.folder);
    assertEquals(server.url("/ep1.mp3"), expanded.getItem(1).uri);
    assertEquals("Episode 2 & more", expanded.getItem(2).title);
    assertEquals("Ann", expanded.getItem(2).artist);
    assertEquals("Night Talks", expanded.title);
    assertEquals("Arts", expanded.genre);

    // 86400000 ms is one day, so the file just saved counts as fresh.
    run(loadIntent("Audio357355_playlist.json", 86400000L));
    assertEquals(Arrays.asList("PLAYLIST_LOADED[" + "com.mivorio.dev605364.app826250.Audio357355" + "]"), broadcasts.actions(EXTRA + "PLAYLIST_ID"));
    assertEquals(PlaylistStatus.FRESH, status());
    Playlist loaded = current();
    // The loaded playlist is a new object with the same content, read back from the file.
    assertTrue(loaded != expanded && loaded.isSameAs(expanded));
    assertEquals("Talks at night", loaded.description);
    assertEquals(AudioItem.TrackType.FILE, loaded.getItem(1).type);

    Thread.sleep(5);
    // After the 5 ms sleep the file is older than the 1 ms limit, so it is STALE.
    run(loadIntent("Audio357355_playlist.json", 1L));
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED[STALE]"), broadcasts.actions(EXTRA + "STATUS"));

    run(loadIntent("missing.json", 86400000L));
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED[NOT_FOUND]"), broadcasts.actions(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.NOT_FOUND, status());

    // Mode 0 is MODE_PRIVATE, which puts the file in the app's files directory where LOAD looks it
    // up by name.
    try (java.io.OutputStream out = app.openFileOutput("broken.json", 0)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    run(loadIntent("broken.json", 86400000L));
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED[ERROR_LOADING]"), broadcasts.actions(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.ERROR_LOADING, status());
  }

  @Test
  public void aFeedThatCannotBeReadIsAnExpansionError() throws Exception
  {
    // An empty 500 reply in place of the feed makes the expansion fail.
    server.put("/feed.xml", 500, "text/plain", new byte[0]);
    run(expandIntent());
    assertEquals(Arrays.asList("ERROR[ERROR_EXPANDING]"), broadcasts.actions(EXTRA + "STATUS"));
  }

  @Test
  public void cancelStopsLaterJobs() throws Exception
  {
    run(expandIntent());
    // Discards the broadcasts of the first expansion.
    broadcasts.actions(null);
    // CANCEL is delivered through onStartCommand, as the system would deliver it, not through
    // onHandleIntent. Both jobs run after it report cancelled.
    manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
    run(loadIntent("Audio357355_playlist.json", 86400000L));
    assertEquals(Arrays.asList("ERROR[CANCELLED_LOADING]"), broadcasts.actions(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    run(expandIntent());
    assertEquals(Arrays.asList("ERROR[CANCELLED_EXPANDING]"), broadcasts.actions(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
  }
}
