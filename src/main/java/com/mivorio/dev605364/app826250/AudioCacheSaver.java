/*
 * Persists one in-memory download-cache map to its file from a foreground IntentService and
 * reports the outcome by local broadcast. onCreate puts the service in the foreground before any
 * intent is handled. Each intent is then handled in turn on the worker thread, and onDestroy
 * removes the notification. The map is looked up only through AudioCacheService.getCache, so the
 * saver writes what that service currently holds and never reads the file itself.
 * AudioCacheUpdater reuses foregroundNotification so both services show the same kind of entry.
 */
package com.mivorio.dev605364.app826250;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the download-cache map registered under a file name to that file, in the foreground,
 * and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
  private static final String PACKAGE = "com.mivorio.dev605364.app826250.";

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  /**
   * The notification a cache service shows while it runs in the foreground, on the channel that
   * AudioCacheService uses.
   */
  static Notification foregroundNotification(Context context)
  {
    // Notification channels exist only from API 26, so older devices skip straight to the builder,
    // which ignores the channel id there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache", context.getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
    return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(context.getString(R.string.app_name)).setOngoing(true).build();
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // AudioCacheUpdater uses the same notification id, so both services post under one id.
    startForeground(R.id.audio_download_notification, foregroundNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra(PACKAGE + "extra.FILENAME");
    // When no map is found, the file is left untouched and the result stays ERROR.
    AudioCacheMap map = AudioCacheService.getCache(fileName);
    String result = "ERROR";
    if (map != null) {
      try {
        map.write(this, fileName);
        // The result changes only after write returns, so an IOException leaves ERROR and every
        // intent still yields exactly one broadcast.
        result = "SAVED";
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    // The action ends in the result, e.g. a successful write gives PACKAGE +
    // "AudioCacheSaver.broadcast.SAVED".
    Intent broadcast = new Intent(PACKAGE + "AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(PACKAGE + "extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy()
  {
    // Passing true also removes the notification.
    stopForeground(true);
    super.onDestroy();
  }
}
