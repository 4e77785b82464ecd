/*
 * Checks the app's background metadata tasks against a local HTTP server and Robolectric's media
 * shadows. MetadataFetchTask must parse a stream's status page, and AssetMetadataTask and
 * StreamInfoTask must read tags. A fresh LocalServer is started for each test and closed
 * afterwards. Each test queues a task, then blocks in Device.until until the listener has produced
 * what it expects.
 */
package com.mivorio.dev605364.app826250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
  private final Application app = RuntimeEnvironment.getApplication();
  private LocalServer server;
  private final List<Object> results = new ArrayList<>();

  @Before
  public void setUp() throws Exception
  {
    server = new LocalServer();
    Device.registerMedia(app);
  }

  @After
  public void tearDown()
  {
    server.close();
  }

  /**
   * Runs a status fetch for the stream URL; the results are what the listener got, in order.
   */
  private List<Object> fetch(String streamUrl) throws Exception
  {
    results.clear();
    new MetadataFetchTask(new MetadataFetchTask.DownloadListener()
    {
      @Override
      public void onResult(StreamStatus result)
      {
        results.add(result);
      }

      @Override
      public void onError(String url, int code)
      {
        results.add(url + " " + code);
      }
    }).execute(streamUrl);
    // The wait ends only once a StreamStatus arrives, because a failure reports onError first and
    // then delivers the empty status, as the second test shows.
    Device.until(() -> !results.isEmpty() && results.get(results.size() - 1) instanceof StreamStatus);
    return results;
  }

  @Test
  public void readsTheShoutcastStatusLineOfAStream() throws Exception
  {
    // The status page is served at /7.html on the stream's host. Its body holds six numbers
    // (current, status, peak, max, unique and bitrate) and then the title. The title keeps its
    // commas and has its escaped ampersand decoded, so "Night &amp; Day, live" reads as "Night &
    // Day, live".
    server.put("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Night &amp; Day, live</body></html>");
    List<Object> got = fetch(server.url("/stream"));
    assertEquals(1, got.size());
    StreamStatus info = (StreamStatus) got.get(0);
    assertEquals(12, info.currentListeners);
    assertEquals(1, info.status);
    assertEquals(30, info.peakListeners);
    assertEquals(100, info.maxListeners);
    assertEquals(9, info.uniqueListeners);
    assertEquals(128, info.bitrate);
    assertEquals("Night & Day, live", info.getSongTitle());
  }

  @Test
  public void failuresGiveTheirCodeThenTheEmptyStatus() throws Exception
  {
    String stream = server.url("/stream");
    server.put("/7.html", "text/html", "<html><body>Server busy</body></html>");
    // -1 marks a page that isn't a status line, and the empty status that follows is the same
    // shared instance every time.
    assertEquals(stream + " -1", fetch(stream).get(0));
    assertSame(StreamStatus.empty(), results.get(1));

    // An audio/mpeg reply gives -3 even with a 200 status.
    server.put("/7.html", 200, "audio/mpeg", new byte[16]);
    assertEquals(stream + " -3", fetch(stream).get(0));

    int closedPort;
    // Binding port 0 and then closing the socket leaves a free port that nothing listens on, so
    // the connection is refused and gives -2.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    String refused = "http://127.0.0.1:" + closedPort + "/stream";
    assertEquals(refused + " -2", fetch(refused).get(0));
    assertSame(StreamStatus.empty(), results.get(1));
  }

  @Test
  public void readsTheTagsOfAnAssetOrAFileAndNothingWhenUnreadable() throws Exception
  {
    List<TrackInfo> tags = new ArrayList<>();
    new AssetMetadataTask(tags::add).execute(app.getAssets().openFd("Audio358289/playlist_826250_605364_358289/low_bell.mp3"));
    Device.until(() -> tags.size() == 1);
    TrackInfo info = tags.get(0);
    assertEquals("Low Bell", info.title);
    assertEquals("Mivorio", info.artist);
    assertEquals("Bells", info.album);
    assertEquals("2024", info.year);

    org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/song.mp3",
            android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
    new StreamInfoTask(tags::add).execute("file:///sdcard/Music/song.mp3");
    // A missing URL still yields one TrackInfo, with null fields, rather than no callback. The
    // index asserts rely on the two tasks finishing in the order they were queued.
    new StreamInfoTask(tags::add).execute(server.url("/missing.mp3"));
    Device.until(() -> tags.size() == 3);
    assertEquals("Ann", tags.get(1).artist);
    assertNull(tags.get(1).title);
    assertNull(tags.get(2).artist);
  }
}
