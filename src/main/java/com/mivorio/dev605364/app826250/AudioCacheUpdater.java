/*
 * Marks one track of a cache file as downloaded and saves that file, as a foreground IntentService
 * that handles intents one at a time. The map comes from AudioCacheService when that service holds
 * it. Otherwise it is read from the file, and if the file does not exist yet a new empty map is
 * used, so a record is written even for a file never saved before. The outcome goes out as a local
 * broadcast that carries the key in both cases.
 */
package com.mivorio.dev605364.app826250;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the track's
 * record gets its path, is marked cached and DOWNLOADED, and the file is saved. Broadcasts SAVED
 * with the key, path and autoplay extras, or ERROR with the key.
 */
public class AudioCacheUpdater extends IntentService
{
  private static final String PACKAGE = "com.mivorio.dev605364.app826250.";

  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra(PACKAGE + "extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(PACKAGE + "extra.KEY");
    String path = intent.getStringExtra(PACKAGE + "extra.PATH");
    Intent broadcast;
    try {
      AudioCacheMap map = AudioCacheService.getCache(fileName);
      if (map == null) {
        try {
          // Only a missing file falls back to a new map; any other read IOException skips to the
          // ERROR broadcast.
          map = AudioCacheMap.read(this, fileName);
        }
        catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
      }
      // All three fields are set before the single write, so the saved record is never half
      // updated by this method.
      map.setPath(key, path);
      map.setCached(key, true);
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      map.write(this, fileName);
      broadcast = new Intent(PACKAGE + "AudioCacheUpdater.broadcast.SAVED");
      // The path and autoplay extras are copied only on success; the ERROR broadcast carries just
      // the key.
      broadcast.putExtra(PACKAGE + "extra.PATH", path);
      broadcast.putExtra(PACKAGE + "extra.AUTOPLAY", intent.getBooleanExtra(PACKAGE + "extra.AUTOPLAY", false));
      broadcast.putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(PACKAGE + "extra.AUTOPLAY_INTENT"));
    }
    catch (IOException e) {
      broadcast = new Intent(PACKAGE + "AudioCacheUpdater.broadcast.ERROR");
    }
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The key is added after both branches, so SAVED and ERROR listeners can both tell which track
    // the result is for.
    broadcast.putExtra(PACKAGE + "extra.KEY", key);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy()
  {
    stopForeground(true);
    super.onDestroy();
  }
}
