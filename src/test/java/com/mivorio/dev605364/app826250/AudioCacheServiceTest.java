/*
 * Robolectric tests drive AudioCacheService through onStartCommand against a LocalServer. After
 * each command they check, in order, the FileDownloader and AudioCache broadcasts, then the cache
 * item's state and the files on disk. The tests cover a full download followed by saving and
 * loading the index and a delete, a download cancelled halfway, and a server error or an HTML
 * page. Device.runStartedServices is called after a command and before its results are checked.
 */
package com.mivorio.dev605364.app826250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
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

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
  /**
   * Every action and extra name in these tests is built from this package prefix.
   */
  private static final String P = "com.mivorio.dev605364.app826250.";

  private final Application app = RuntimeEnvironment.getApplication();
  private LocalServer server;
  private AudioCacheService service;
  private Broadcasts downloader;
  private Broadcasts cache;

  @Before
  public void setUp() throws Exception
  {
    // The reset must come before the Broadcasts below are created, so they register with a fresh
    // manager and nothing from an earlier test reaches them.
    Broadcasts.reset();
    server = new LocalServer();
    service = Robolectric.buildService(AudioCacheService.class).create().get();
    // Separate collectors for the downloader's actions and the cache's actions let each sequence
    // be asserted in order on its own.
    downloader = new Broadcasts(P + "FileDownloader.broadcast.DOWNLOADING", P + "FileDownloader.broadcast.PROGRESS",
            P + "FileDownloader.broadcast.DOWNLOADED", P + "FileDownloader.broadcast.CANCELLED", P + "FileDownloader.broadcast.ERROR");
    cache = new Broadcasts(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED",
            P + "AudioCache.broadcast.ERROR");
  }

  @After
  public void tearDown()
  {
    server.close();
  }

  private void command(String action, String extra, String value)
  {
    // This builds P + "AudioCache.action." + action with one P + "extra." + name string extra, and
    // calls the service directly with start id 1.
    service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
  }

  private static byte[] bytes(int size)
  {
    byte[] body = new byte[size];
    Arrays.fill(body, (byte) 7);
    return body;
  }

  @Test
  public void downloadsSavesAndLoadsTheIndexThenDeletes() throws Exception
  {
    String uri = server.url("/ep1.mp3");
    server.put("/ep1.mp3", 200, "audio/mpeg", bytes(3 * 1024 * 1024));
    command("DOWNLOAD", "FROM_URI", uri);
    Device.runStartedServices();
    // A 3 MiB body is expected to produce exactly one PROGRESS between DOWNLOADING and DOWNLOADED.
    assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), downloader.actions(null));
    assertEquals(Arrays.asList("DOWNLOADED"), cache.actions(null));
    assertTrue(service.isInCache(uri));
    File file = new File(service.getFilePath(uri));
    assertEquals(3 * 1024 * 1024, file.length());
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);

    command("SAVE_CACHE", "FILENAME", "audio_cache.dat");
    Device.runStartedServices();
    // Passing the FILENAME key makes actions append that extra in brackets.
    assertEquals(Arrays.asList("SAVED[audio_cache.dat]"), cache.actions(P + "extra.FILENAME"));
    AudioCacheMap saved = AudioCacheService.getCache("audio_cache.dat");
    command("LOAD_CACHE", "FILENAME", "audio_cache.dat");
    Device.runStartedServices();
    AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
    // assertNotSame shows that LOAD_CACHE built a new map from the file and didn't return the
    // saved instance, yet the entry still points to the same path.
    assertNotSame(saved, loaded);
    assertTrue(loaded.isCached(uri));
    assertEquals(file.getPath(), loaded.getPath(uri));

    command("DELETE", "FROM_URI", uri);
    // DELETE finishes asynchronously, so the test waits until the file is gone and a cache
    // broadcast has arrived.
    Device.until(() -> !file.exists() && !cache.received.isEmpty());
    assertEquals(Arrays.asList("DELETED[" + file.getPath() + "]"), cache.actions(P + "extra.TO_PATH"));
    assertFalse(service.isInCache(uri));
  }

  @Test
  public void aCancelledDownloadLeavesNoFile() throws Exception
  {
    String uri = server.url("/long.mp3");
    CountDownLatch gate = new CountDownLatch(1);
    // The gate is opened only after CANCEL has been sent, so the cancel lands while the 6 MiB
    // transfer is still under way.
    server.putGated("/long.mp3", bytes(6 * 1024 * 1024), 3 * 1024 * 1024, gate);
    command("DOWNLOAD", "FROM_URI", uri);
    Intent start = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
    // The intent that DOWNLOAD queued is handled on a separate thread, so this thread is free to
    // send CANCEL to the same FileDownloader.
    FileDownloader fileDownloader = Robolectric.buildService(FileDownloader.class, start).create().get();
    Thread worker = new Thread(() -> fileDownloader.onHandleIntent(start));
    worker.start();
    // Two broadcasts, DOWNLOADING and PROGRESS, show that the transfer has started before the
    // cancel is sent.
    Device.until(() -> downloader.received.size() >= 2);
    fileDownloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", uri), 0, 2);
    gate.countDown();
    // The join is bounded at 10 s, so a hung worker fails the test rather than blocking it.
    worker.join(10000);
    assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "CANCELLED", "CANCELLED"), downloader.actions(null));
    assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
    assertFalse(new File(service.getFilePath(uri)).exists());
    // Neither the final file nor its .part file may be left behind.
    assertFalse(new File(service.getFilePath(uri) + ".part").exists());
  }

  @Test
  public void aServerErrorOrAnHtmlPageIsAnError() throws Exception
  {
    server.put("/gone.mp3", 500, "text/plain", bytes(10));
    server.put("/page.mp3", "text/html; charset=utf-8", "<html>Sign in</html>");
    // A 500 status and a text/html body served under an .mp3 path must both end in ERROR with no
    // file.
    for (String path : new String[]{"/gone.mp3", "/page.mp3"}) {
      String uri = server.url(path);
      command("DOWNLOAD", "FROM_URI", uri);
      Device.runStartedServices();
      assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), downloader.actions(null));
      // Exactly one cache broadcast must arrive, and its message must name the path; the list is
      // cleared by hand because actions wasn't called on it.
      assertEquals(1, cache.received.size());
      assertTrue(cache.received.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains(path));
      cache.received.clear();
      assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
      assertFalse(new File(service.getFilePath(uri)).exists());
    }
  }
}
