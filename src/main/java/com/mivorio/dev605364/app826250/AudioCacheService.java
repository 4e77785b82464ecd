/*
 * Keeps one in-memory map of audio download states for the active cache file and exposes it to
 * bound clients and to started intents. Downloads, map loads and map saves are handed to separate
 * services, and their local broadcasts come back through four inner receivers. Those receivers
 * update the map and re-announce the results as this service's own broadcasts. A static registry
 * passes maps between services by file name. The fields savingFile and loadingFile stop duplicate
 * work. The pending set and a download counter decide when the foreground notification may be
 * dropped and the changed map saved.
 */
package com.mivorio.dev605364.app826250;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by onStartCommand actions, and as a bound one, whose
 * binder wraps this instance so clients can call the AudioCacheController methods directly.
 */
public class AudioCacheService
  extends Service
  implements AudioCacheController
{
  /**
   * Static, so every instance and any code calling getCache sees the same maps, keyed by cache
   * file name; registerCache creates it on first use and getCache returns null until then.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Number of download requests still holding the foreground notification; download raises it,
   * finishDownload lowers it and clamps it at zero.
   */
  private int activeDownloads;
  LocalBroadcastManager localBroadcastManager;
  /**
   * Name of the file whose map is in cache; each download request carries it and the downloader's
   * broadcasts return it, which is how a result is matched to this map.
   */
  private String currentFile="";
  private String queuedFile="";
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * File name of the save now in progress; startSaving refuses a second save for the same name
   * until a saver broadcast for it clears this back to empty.
   */
  private String savingFile;
  private NotificationCompat.Builder notificationBuilder;
  private FileDownloaderReceiver downloaderReceiver;
  private NotificationManager notificationManager;
  /**
   * Uris whose download was started or reported DOWNLOADING and has not yet ended; null rather
   * than empty once the last one is removed.
   */
  private Set<String> pendingDownloads;
  /**
   * Together with lastSaveTime this drives isChanged: status changes and completed loads stamp
   * this field, and only a confirmed save stamps the other.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * File name of the load now in progress; loadFile refuses the same name again until a loader
   * broadcast clears it.
   */
  private String loadingFile;
  /**
   * When not null, this listener receives every status change after the STATUS_CHANGE broadcast
   * has been sent.
   */
  private AudioCacheController.StatusListener listener;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Given to every map this service uses, so a delete the map performs becomes either a DELETED
   * broadcast or an ERROR broadcast with the formatted "unable to delete" text.
   */
  private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener()
  {
    @Override
    public final void onDeleteResult(String uri, String path, boolean deleted)
    {
      if (deleted) {
        AudioCacheService.this.sendDeleted(uri, path);
      } else {
        AudioCacheService.this.sendErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[] { path }));
      }
    }
  };
  /**
   * Initial map, built with the delete listener but without a status listener; onCreate attaches
   * that listener and onDestroy sets the field to null.
   */
  AudioCacheMap cache = new AudioCacheMap(this.deleteListener);
  
  
  /**
   * Stamps lastChangeTime before broadcasting, so any status change marks the map unsaved and a
   * later saveCurrentIfChanged writes it. The broadcast carries the state as its enum name string
   * and the uri under FILE.
   */
  private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener()
  {
    @Override
    public final void onStatusChanged(String uri, CacheItem.CacheState state)
    {
      AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev605364.app826250.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev605364.app826250.extra.STATUS", state.name());
      intent.putExtra("com.mivorio.dev605364.app826250.extra.FILE", uri);
      AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
      if (AudioCacheService.this.listener != null) {
        AudioCacheService.this.listener.onStatusChanged(uri, state);
      }
    }
  };
  
  /**
   * A null map removes the entry for that name, and a null or empty name is ignored, so the
   * registry never holds an empty key.
   */
  public static void registerCache(String fileName, AudioCacheMap map)
  {
    if ((fileName != null) && (fileName.length() > 0))
    {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(fileName, map);
        } else {
          cacheMaps.remove(fileName);
        }
      }
    }
  }
  
  /**
   * Returns null for a null or empty name, before any registration, or when no map is registered
   * under the name.
   */
  public static AudioCacheMap getCache(String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
      return cacheMaps.get(fileName);
    }
    return null;
  }
  
  /**
   * Starts a save of the current file only when a status change or load has happened since the
   * last confirmed save.
   */
  private void saveCurrentIfChanged()
  {
    if (isChanged())
    {
      System.currentTimeMillis();
      startSaving(this.currentFile, this.cache);
    }
  }
  
  /**
   * False for a null uri and while no download is pending, since the set is null then.
   */
  final boolean isPending(String uri)
  {
    return (this.pendingDownloads != null) && (uri != null) && (this.pendingDownloads.contains(uri));
  }
  
  /**
   * Returns true whenever the uri is cached and a connection exists, even if the path is empty and
   * nothing changes. The map is cleared only after the background delete reports success, so a
   * failed delete leaves the entry cached and sends an ERROR broadcast. Returns false for a null
   * or empty uri, with no connection, or when the uri is not cached.
   */
  public final boolean deleteFromCache(final String uri)
  {
    if ((this.cache != null) && (uri != null) && (uri.length() > 0) && (NetworkUtils.isConnected()) && (this.cache.isCached(uri)))
    {
      final String path = this.cache.getPath(uri);
      if ((path != null) && (path.length() > 0))
      {
        File file = new File(path);
        if (file.exists())
        {
          new FileDeleteTask(new FileDeleteTask.DeleteCallback()
          {
            @Override
            public final void onDeleted(boolean deleted)
            {
              if (deleted)
              {
                // Clearing both the cached flag and the status makes isInCache false and resets
                // the item, just before listeners hear of the delete.
                AudioCacheService.this.cache.setCached(uri, false);
                AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.NONE);
                AudioCacheService.this.sendDeleted(uri, path);
              }
              else
              {
                AudioCacheService.this.sendErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[] { path }));
              }
            }
          }).execute(new String[] { path });
          return true;
        }
        // The file is already gone from disk, so the entry is cleared at once and no DELETED
        // broadcast is sent.
        this.cache.setCached(uri, false);
        this.cache.setStatus(uri, CacheItem.CacheState.NONE);
      }
      return true;
    }
    return false;
  }
  
  final void sendDeleted(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev605364.app826250.AudioCache.broadcast.DELETED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", uri);
    intent.putExtra("com.mivorio.dev605364.app826250.extra.TO_PATH", path);
    this.localBroadcastManager.sendBroadcast(intent);
  }
  
  /**
   * The flag persists in the service's private preferences, so mergeAndDelete never asks the
   * loader for that file again, even after a restart.
   */
  private static void markNotFound(Context context, String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0))
    {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }
  
  /**
   * Plain download with no overwrite and no autoplay.
   */
  public final boolean download(String uri)
  {
    return download(uri, false, false, null);
  }
  
  /**
   * A uri that is already pending returns straight away, with no count or notification change. Any
   * other call raises activeDownloads and enters the foreground before the remaining checks run;
   * a call that starts no download finishes it again.
   * The overwrite flag only skips the already-cached check; the downloader itself always receives
   * OVERWRITE as false.
   */
  public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    if (isPending(uri)) {
      return true;
    }
    // The notification must exist before startForeground; it reuses the shared builder and the
    // same id that PROGRESS updates later replace.
    Notification notification = getNotificationBuilder().setContentText("").build();
    this.activeDownloads += 1;
    startForeground(R.id.audio_download_notification, notification);
    if ((this.cache != null) && (uri != null) && (uri.length() > 0))
    {
      // A file already in the cache is reported instead of downloaded again
      if ((!overwrite) && (this.cache.isCached(uri)))
      {
        String path = this.cache.getPath(uri);
        // A cached entry whose file has vanished from disk falls through and is downloaded again.
        if (new File(path).exists())
        {
          this.cache.setStatus(uri, CacheItem.CacheState.NONE);
          Intent intent = new Intent();
          intent.setAction("com.mivorio.dev605364.app826250.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", uri);
          intent.putExtra("com.mivorio.dev605364.app826250.extra.TO_PATH", path);
          this.localBroadcastManager.sendBroadcast(intent);
          finishDownload();
          return true;
        }
      }
      // With no connection the code falls through to finishDownload, which undoes the raise made
      // above, and returns false.
      if (NetworkUtils.isConnected())
      {
        this.cache.setStatus(uri, CacheItem.CacheState.QUEUED);
        // The directory is created before the downloader starts, and the path is stored in the map
        // first, so TO_PATH is read back from the map.
        new File(this.cache.getDirectory()).mkdirs();
        String path = this.cache.createPath(uri);
        this.cache.setPath(uri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev605364.app826250.extra.TO_PATH", this.cache.getPath(uri));
        intent.putExtra("com.mivorio.dev605364.app826250.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", autoplay);
        // The downloader's broadcasts carry this name back, and FileDownloaderReceiver compares it
        // with currentFile to decide which map the result belongs to.
        intent.putExtra("com.mivorio.dev605364.app826250.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        intent.putExtra("com.mivorio.dev605364.app826250.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.mivorio.dev605364.app826250.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev605364.app826250.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);
        // The count raised above stays raised until a downloader or updater broadcast for this uri
        // reaches finishDownload.
        addPending(uri);
        return true;
      }
    }
    finishDownload();
    return false;
  }
  
  /**
   * The map is registered under the name before the saver starts, so it can be found through
   * getCache using the FILENAME extra. A second request for the file already being saved is
   * dropped. A request for another file replaces savingFile, so only the newest save's broadcasts
   * are acted on.
   */
  private void startSaving(String fileName, AudioCacheMap map)
  {
    if ((fileName != null) && (fileName.length() > 0) && (map != null) && (!fileName.equals(this.savingFile)))
    {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCache(fileName, map);
      intent.putExtra("com.mivorio.dev605364.app826250.extra.FILENAME", fileName);
      this.savingFile = fileName;
      ContextCompat.startForegroundService(this, intent);
    }
  }
  
  /**
   * With no registered map, a fresh empty map becomes current, is registered and a load is
   * started; the LOADED broadcast later calls this method again with merge set. With a registered
   * map, that map takes over both listeners. When merge is true and it differs from the current
   * map, it first absorbs the current entries through mergeFrom. Example: calling
   * setCurrentFile("a") with no current file keeps entries recorded before any file was set.
   */
  private void openCache(String fileName, boolean merge)
  {
    AudioCacheMap map = getCache(fileName);
    if (map == null)
    {
      this.cache = new AudioCacheMap(this.deleteListener);
      this.cache.statusListener = this.statusListener;
      registerCache(fileName, this.cache);
      loadFile(fileName);
    }
    else
    {
      map.deleteListener = this.deleteListener;
      map.statusListener = this.statusListener;
      if ((merge) && (this.cache != null) && (map != this.cache)) {
        map.mergeFrom(this.cache);
      }
      this.cache = map;
    }
    // Set in both branches, so the FileDownloaderReceiver matching and mergeAndDelete's self-check
    // use the new name at once.
    this.currentFile = fileName;
  }
  
  /**
   * Example: lastChangeTime 1500 and lastSaveTime 1200 gives true; both start at 0, so a new
   * service reports no change.
   */
  private boolean isChanged()
  {
    return this.lastChangeTime > this.lastSaveTime;
  }
  
  /**
   * Merges the current map's entries into the map loaded for another file and makes that map
   * current under currentFile's name. It then deletes the other file's private stream file, flags
   * it not found and drops its registry entry. Returns true only when a map was registered for
   * fileName; an empty name, the current name or no registered map returns false with no change.
   */
  private boolean mergeLoaded(String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(this.currentFile)))
    {
      AudioCacheMap map = getCache(fileName);
      if (map != null)
      {
        if (map != null)
        {
          map.deleteListener = this.deleteListener;
          map.statusListener = this.statusListener;
          if ((map != this.cache) && (this.cache != null)) {
            map.mergeFrom(this.cache);
          }
          this.cache = map;
          registerCache(this.currentFile, this.cache);
        }
        File file = getFileStreamPath(fileName);
        String path = file.getAbsolutePath();
        if (file.exists()) {
          // The merged file is deleted; the result is not used
          new FileDeleteTask(new FileDeleteTask.DeleteCallback()
          {
            @Override
            public final void onDeleted(boolean deleted) {}
          }).execute(new String[] { path });
        }
        // Flagging the merged file stops mergeAndDelete from loading it again once its file is
        // gone.
        markNotFound(this, fileName);
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
          cacheMaps.remove(fileName);
        }
        return true;
      }
    }
    return false;
  }
  
  /**
   * Only QUEUED or DOWNLOADING items are cancelled, through a CANCEL intent to the downloader. The
   * counter and pending set are released later, when its CANCELLED broadcast arrives.
   */
  public final void cancelDownload(String uri)
  {
    if ((this.cache != null) && (uri != null) && (uri.length() > 0))
    {
      CacheItem.CacheState state = this.cache.getStatus(uri);
      if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
      {
        Intent intent = new Intent("com.mivorio.dev605364.app826250.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev605364.app826250.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev605364.app826250.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        startService(intent);
        return;
      }
    }
  }
  
  /**
   * Once onDestroy has set the map to null, this and the getters below return neutral values: an
   * empty item, an empty path and false.
   */
  public final CacheItem getCacheItem(String uri)
  {
    if (this.cache != null) {
      return this.cache.getItem(uri);
    }
    return CacheItem.empty();
  }
  
  public final String getFilePath(String uri)
  {
    if (this.cache != null) {
      return this.cache.getPath(uri);
    }
    return "";
  }
  
  /**
   * Uses contains, so an uri with any entry in the map counts, while isInCache checks the cached
   * flag that a finished download sets.
   */
  public final boolean isDownloaded(String uri)
  {
    if (this.cache != null) {
      return this.cache.contains(uri);
    }
    return false;
  }
  
  public final boolean isInCache(String uri)
  {
    if (this.cache != null) {
      return this.cache.isCached(uri);
    }
    return false;
  }
  
  /**
   * One load per name at a time; the loader receiver clears loadingFile. A queued name is cleared
   * here once its load has started.
   */
  final void loadFile(String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(this.loadingFile)))
    {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.mivorio.dev605364.app826250.extra.FILENAME", fileName);
      this.loadingFile = fileName;
      startService(intent);
      if (fileName.equals(this.queuedFile)) {
        this.queuedFile = "";
      }
    }
  }
  
  /**
   * Skipped for the current file and for a file already flagged not found. The MERGE_AND_DELETE
   * flag makes the loader's replies go to mergeLoaded or markNotFound instead of opening the file.
   */
  public final void mergeAndDelete(String fileName)
  {
    if (fileName.length() > 0)
    {
      boolean notFound = false;
      if (fileName.length() > 0)
      {
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
          notFound = preferences.getBoolean("notfound_" + fileName, false);
        }
      }
      if ((!notFound) && (!fileName.equals(this.currentFile)))
      {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev605364.app826250.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev605364.app826250.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }
  
  /**
   * Each bind returns a new binder wrapping this service.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }
  
  /**
   * The broadcast manager must be set first, because the status listener and every receiver below
   * use it. On Android O and later, the "audio_cache" channel must exist before
   * getNotificationBuilder's notifications can be posted in the foreground.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    NetworkUtils.init(this);
    this.notificationManager = ((NotificationManager)getSystemService("notification"));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), 2);
      channel.setLockscreenVisibility(-1);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      this.notificationManager.createNotificationChannel(channel);
    }
    // The map from the field initializer is kept unless it is null or the shared EMPTY map. Either
    // way it gets the status listener here.
    if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) {
      this.cache = new AudioCacheMap(this.deleteListener);
    }
    this.cache.statusListener = this.statusListener;
    IntentFilter filter;
    // Each receiver is created and registered only when its field is null, so a receiver is never
    // registered twice on one instance.
    if (this.downloaderReceiver == null)
    {
      filter = new IntentFilter("com.mivorio.dev605364.app826250.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev605364.app826250.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev605364.app826250.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev605364.app826250.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev605364.app826250.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
      }
    }
    if (this.saverReceiver == null)
    {
      filter = new IntentFilter("com.mivorio.dev605364.app826250.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev605364.app826250.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev605364.app826250.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null)
      {
        this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
        // Starts with no save in flight, so the first startSaving for any name passes the
        // duplicate check.
        this.savingFile = "";
      }
    }
    if (this.loaderReceiver == null)
    {
      filter = new IntentFilter("com.mivorio.dev605364.app826250.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev605364.app826250.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mivorio.dev605364.app826250.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev605364.app826250.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null)
      {
        this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
        this.loadingFile = "";
      }
    }
    if (this.updaterReceiver == null)
    {
      filter = new IntentFilter("com.mivorio.dev605364.app826250.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mivorio.dev605364.app826250.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev605364.app826250.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      if (this.updaterReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
      }
    }
  }
  
  /**
   * Receivers are removed first, so no late broadcast touches the map while it is being released.
   * The save then starts while the map is still set. Its SAVED reply can no longer be received, so
   * lastSaveTime is not updated. Listeners are detached last, so the registered map no longer
   * calls into this destroyed instance.
   */
  @Override
  public void onDestroy()
  {
    if (this.downloaderReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.saverReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.savingFile = "";
    }
    if (this.loaderReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFile = "";
    }
    if (this.updaterReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }
    saveCurrentIfChanged();
    if (this.cache != null)
    {
      this.cache.statusListener = null;
      this.cache.deleteListener = null;
    }
    this.cache = null;
    super.onDestroy();
  }
  
  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }
  
  /**
   * START and SET_ITEM do nothing beyond running the service. SAVE_CACHE and LOAD_CACHE fall back
   * to the current file when no name is given.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    if (!action.equals("com.mivorio.dev605364.app826250.AudioCache.action.START"))
    {
      if (action.equals("com.mivorio.dev605364.app826250.AudioCache.action.SAVE_CACHE"))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FILENAME");
        if (((fileName == null) || (fileName.length() == 0)) && (this.currentFile != null) && (this.currentFile.length() > 0)) {
          fileName = this.currentFile;
        }
        // Example: with ONLY_IF_CHANGED true and no status change since the last confirmed save,
        // isChanged is false and no save starts; without the flag the save always starts.
        boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev605364.app826250.extra.ONLY_IF_CHANGED", false);
        if ((!onlyIfChanged) || (isChanged())) {
          saveCache(fileName);
        }
      }
      else if (action.equals("com.mivorio.dev605364.app826250.AudioCache.action.LOAD_CACHE"))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FILENAME");
        if (((fileName == null) || (fileName.length() == 0)) && (this.currentFile != null) && (this.currentFile.length() > 0)) {
          fileName = this.currentFile;
        }
        loadFile(fileName);
      }
      else if (!action.equals("com.mivorio.dev605364.app826250.AudioCache.action.SET_ITEM"))
      {
        if (action.equals("com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD"))
        {
          String uri = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FROM_URI");
          boolean overwrite = intent.getBooleanExtra("com.mivorio.dev605364.app826250.extra.OVERWRITE", false);
          boolean autoplay = intent.getBooleanExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", false);
          PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY_INTENT");
          download(uri, overwrite, autoplay, autoplayIntent);
        }
        else
        {
          if (action.equals("com.mivorio.dev605364.app826250.AudioCache.action.DELETE")) {
            deleteFromCache(intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FROM_URI"));
          }
        }
      }
    }
    return 2;
  }
  
  @Override
  public void onTaskRemoved(Intent intent)
  {
    super.onTaskRemoved(intent);
  }
  
  /**
   * Returning true asks the system to call onRebind when clients bind again later.
   */
  @Override
  public boolean onUnbind(Intent intent)
  {
    return true;
  }
  
  /**
   * This setter and the two below do nothing while no map is set.
   */
  public final void setCachedFlag(String uri, boolean cached)
  {
    if (this.cache != null) {
      this.cache.setCached(uri, cached);
    }
  }
  
  /**
   * An empty name is ignored, and the current name is a no-op. With no current file yet, the new
   * file opens with merge so earlier entries carry over. Otherwise the outgoing map is
   * re-registered and saved before the new file opens without merge. Example: current "a", call
   * "b" gives registerCache("a"), a save of "a", then openCache("b", false), which starts a load
   * if "b" is unregistered.
   */
  public final void setCurrentFile(String fileName)
  {
    if (fileName.length() > 0)
    {
      if (this.cache != null)
      {
        if (fileName.equals(this.currentFile)) {
          return;
        }
        if ((this.currentFile == null) || (this.currentFile.length() <= 0))
        {
          openCache(fileName, true);
          return;
        }
        registerCache(this.currentFile, this.cache);
        saveCache(this.currentFile);
      }
      openCache(fileName, false);
    }
  }
  
  public final void setPosition(String uri, int progress)
  {
    if (this.cache != null) {
      this.cache.setProgress(uri, progress);
    }
  }
  
  public final void setState(String uri, CacheItem.CacheState state)
  {
    if (this.cache != null) {
      this.cache.setStatus(uri, state);
    }
  }
  
  /**
   * The set is dropped once it is empty, so isPending's null check answers for the no-downloads
   * case.
   */
  private void removePending(String uri)
  {
    if (this.pendingDownloads != null)
    {
      this.pendingDownloads.remove(uri);
      if (this.pendingDownloads.isEmpty()) {
        this.pendingDownloads = null;
      }
    }
  }
  
  /**
   * Reports a cancelled save or load of the named file.
   */
  final void sendCancelled(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev605364.app826250.AudioCache.broadcast.CANCELLED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev605364.app826250.extra.FILENAME", fileName);
    this.localBroadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Generic error with an empty FILE and no message, used when the saver or loader gives no
   * detail.
   */
  final void sendError()
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev605364.app826250.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev605364.app826250.extra.FILE", "");
    this.localBroadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Error that names the uri or file and carries readable text for display.
   */
  final void sendErrorMessage(String file, String message)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev605364.app826250.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev605364.app826250.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.mivorio.dev605364.app826250.extra.FILE", file);
    this.localBroadcastManager.sendBroadcast(intent);
  }
  
  final void sendLoaded(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev605364.app826250.AudioCache.broadcast.LOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev605364.app826250.extra.FILENAME", fileName);
    this.localBroadcastManager.sendBroadcast(intent);
  }
  
  private void saveCache(String fileName)
  {
    startSaving(fileName, this.cache);
  }
  
  /**
   * Acts only on broadcasts whose file name matches savingFile, so replies for an earlier,
   * replaced save are ignored. SAVED alone stamps lastSaveTime, which makes isChanged false until
   * the next change. SAVED, CANCELLED and ERROR each clear savingFile and start a load of any
   * queued file.
   */
  public class AudioCacheSaverReceiver
    extends BroadcastReceiver
  {
    public AudioCacheSaverReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String fileName;
      if ("com.mivorio.dev605364.app826250.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        fileName = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFile)))
        {
          AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.mivorio.dev605364.app826250.AudioCache.broadcast.SAVED");
          savedIntent.addCategory("android.intent.category.DEFAULT");
          savedIntent.putExtra("com.mivorio.dev605364.app826250.extra.FILENAME", fileName);
          AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
          AudioCacheService.this.savingFile = "";
          if ((AudioCacheService.this.queuedFile != null) && (AudioCacheService.this.queuedFile.length() > 0))
          {
            AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
            AudioCacheService.this.queuedFile = "";
          }
        }
      }
      else if ("com.mivorio.dev605364.app826250.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        fileName = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFile)))
        {
          AudioCacheService.this.sendCancelled(fileName);
          AudioCacheService.this.savingFile = "";
          if ((AudioCacheService.this.queuedFile != null) && (AudioCacheService.this.queuedFile.length() > 0))
          {
            AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
            AudioCacheService.this.queuedFile = "";
          }
        }
      }
      else
      {
        if ("com.mivorio.dev605364.app826250.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
          fileName = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FILENAME");
          if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFile)))
          {
            AudioCacheService.this.sendError();
            AudioCacheService.this.savingFile = "";
            if ((AudioCacheService.this.queuedFile != null) && (AudioCacheService.this.queuedFile.length() > 0))
            {
              AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
              AudioCacheService.this.queuedFile = "";
            }
          }
        }
      }
    }
  }
  
  /**
   * Handles the loader's replies for both plain loads and merge-and-delete loads, telling them
   * apart by the MERGE_AND_DELETE flag echoed in each broadcast.
   */
  public class AudioCacheLoaderReceiver
    extends BroadcastReceiver
  {
    public AudioCacheLoaderReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String fileName;
      boolean mergeAndDelete;
      if ("com.mivorio.dev605364.app826250.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        fileName = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FILENAME");
        if ((fileName != null) && (fileName.length() > 0))
        {
          mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev605364.app826250.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete)
          {
            // When mergeLoaded returns false, for instance because the name is now current, the
            // broadcast is dropped without any notice.
            if (AudioCacheService.this.mergeLoaded(fileName))
            {
              // Marked changed so the merged map is written by the next save-if-changed.
              AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
              AudioCacheService.this.sendLoaded(fileName);
              return;
            }
          }
          else if (fileName.equals(AudioCacheService.this.currentFile))
          {
            AudioCacheService.this.openCache(fileName, true);
            if (fileName.equals(AudioCacheService.this.queuedFile)) {
              AudioCacheService.this.queuedFile = "";
            }
            // Stamped because the load may have merged entries gathered while it ran, so the
            // combined map counts as unsaved.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.sendLoaded(fileName);
            AudioCacheService.this.loadingFile = "";
          }
        }
      }
      else if ("com.mivorio.dev605364.app826250.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        fileName = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFile)))
        {
          AudioCacheService.this.sendCancelled(fileName);
          AudioCacheService.this.loadingFile = "";
        }
      }
      else if ("com.mivorio.dev605364.app826250.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        fileName = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FILENAME");
        mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev605364.app826250.extra.MERGE_AND_DELETE", false);
        // A missing file in a merge request is only flagged, so later mergeAndDelete calls skip
        // it; no error is broadcast.
        if (mergeAndDelete)
        {
          AudioCacheService.markNotFound(AudioCacheService.this, fileName);
          return;
        }
        if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFile)))
        {
          AudioCacheService.this.sendError();
          AudioCacheService.this.loadingFile = "";
        }
      }
      else if ("com.mivorio.dev605364.app826250.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        fileName = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FILENAME");
        mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev605364.app826250.extra.MERGE_AND_DELETE", false);
        // Errors from merge requests are ignored; only an error for the plain load in progress is
        // reported.
        if (!mergeAndDelete) {
          if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFile)))
          {
            AudioCacheService.this.sendError();
            AudioCacheService.this.loadingFile = "";
          }
        }
      }
    }
  }
  
  /**
   * Receives replies from the updater, which startUpdater runs for downloads belonging to a cache
   * file other than the current one. SAVED replays autoplay, announces the download, and releases
   * the counter only if the key was pending here. CANCELLED and ERROR only release a pending key.
   */
  public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver
  {
    public AudioCacheUpdaterReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String key;
      if ("com.mivorio.dev605364.app826250.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        key = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.KEY");
        if ((key != null) && (key.length() > 0))
        {
          String path = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.PATH");
          PendingIntent autoplayIntent;
          if (intent.getBooleanExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", false))
          {
            autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try
              {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException e) {}
            }
          }
          if (AudioCacheService.this.isPending(key))
          {
            AudioCacheService.this.removePending(key);
            AudioCacheService.this.sendDownloaded(key, path);
            AudioCacheService.this.finishDownload();
          }
          else
          {
            AudioCacheService.this.sendDownloaded(key, path);
          }
        }
      }
      else if ("com.mivorio.dev605364.app826250.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        key = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.KEY");
        if ((key != null) && (key.length() > 0) && (AudioCacheService.this.isPending(key)))
        {
          AudioCacheService.this.removePending(key);
          AudioCacheService.this.finishDownload();
        }
      }
      else if ("com.mivorio.dev605364.app826250.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        key = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.KEY");
        if ((key != null) && (key.length() > 0) && (AudioCacheService.this.isPending(key)))
        {
          AudioCacheService.this.removePending(key);
          AudioCacheService.this.finishDownload();
        }
      }
    }
  }
  
  /**
   * isCurrent tells whether the download was requested for the current file. Each branch still
   * acts when the uri already has an entry in the current map, so a result can update this map
   * even after a file switch.
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    public FileDownloaderReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String cacheFileName = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrent = (cacheFileName != null) && (cacheFileName.equals(AudioCacheService.this.currentFile));
      String uri;
      if ("com.mivorio.dev605364.app826250.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        uri = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FROM_URI");
        // The pending set is filled again here, because downloads started elsewhere can report in
        // too; the set ignores a uri already present.
        if ((uri != null) && (uri.length() > 0) && ((isCurrent) || (AudioCacheService.this.cache.contains(uri))))
        {
          String path = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.TO_PATH");
          AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
          AudioCacheService.this.addPending(uri);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.mivorio.dev605364.app826250.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory("android.intent.category.DEFAULT");
          downloadingIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", uri);
          downloadingIntent.putExtra("com.mivorio.dev605364.app826250.extra.TO_PATH", path);
          AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }
      // This is a fresh if, not else-if, so a DOWNLOADING action also reaches the else chain
      // below, where none of the actions match it.
      if ("com.mivorio.dev605364.app826250.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        uri = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0))
        {
          if ((isCurrent) || (AudioCacheService.this.cache.contains(uri)))
          {
            String path = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.TO_PATH");
            AudioCacheService.this.cache.setCached(uri, true);
            AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            if (intent.getBooleanExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", false))
            {
              PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try
                {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException e) {}
              }
            }
            // For the current file a result always releases one count; for another file, only when
            // the uri was pending here. Example: a download started before a file switch was
            // pending, so it releases its count.
            boolean wasPending = true;
            if ((!isCurrent) && (!AudioCacheService.this.isPending(uri))) {
              wasPending = false;
            }
            AudioCacheService.this.removePending(uri);
            AudioCacheService.this.sendDownloaded(uri, path);
            if (wasPending) {
              AudioCacheService.this.finishDownload();
            }
          }
          // Downloads that belong to another cache file are recorded by the updater
          if (!isCurrent)
          {
            String path = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.TO_PATH");
            AudioCacheService.this.startUpdater(cacheFileName, uri, path, intent);
          }
        }
      }
      else
      {
        if ("com.mivorio.dev605364.app826250.FileDownloader.broadcast.PROGRESS".equals(action))
        {
          uri = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0) && ((isCurrent) || (AudioCacheService.this.cache.contains(uri))))
          {
            // Byte counts arrive as longs and are cast to int for the notification's maximum and
            // current progress; both default to 0 when absent.
            long progressBytes = intent.getLongExtra("com.mivorio.dev605364.app826250.extra.PROGRESS_BYTES", 0L);
            long totalBytes = intent.getLongExtra("com.mivorio.dev605364.app826250.extra.TOTAL_BYTES", 0L);
            String path = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.TO_PATH");
            // Shows only the last path segment of the target file as the notification text.
            String name = path != null ? AudioCacheService.fileName(path) : "";
            Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
            AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
        else if ("com.mivorio.dev605364.app826250.FileDownloader.broadcast.CANCELLED".equals(action))
        {
          uri = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0) && ((isCurrent) || (AudioCacheService.this.cache.contains(uri))))
          {
            AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
            // Releases the count when the download belongs to the current file or was pending
            // here, matching the DOWNLOADED branch.
            if ((isCurrent) || (AudioCacheService.this.isPending(uri)))
            {
              AudioCacheService.this.removePending(uri);
              AudioCacheService.this.finishDownload();
            }
          }
        }
        else if ("com.mivorio.dev605364.app826250.FileDownloader.broadcast.ERROR".equals(action))
        {
          uri = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0) && ((isCurrent) || (AudioCacheService.this.cache.contains(uri))))
          {
            AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheState.ERROR);
            String message = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.ERROR_MESSAGE");
            // A non-empty downloader message is forwarded without a FILE extra; otherwise the
            // generic error with an empty FILE is sent.
            if ((message != null) && (message.length() > 0))
            {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.mivorio.dev605364.app826250.AudioCache.broadcast.ERROR");
              errorIntent.addCategory("android.intent.category.DEFAULT");
              errorIntent.putExtra("com.mivorio.dev605364.app826250.extra.ERROR_MESSAGE", message);
              AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
            } else {
              AudioCacheService.this.sendError();
            }
            if ((isCurrent) || (AudioCacheService.this.isPending(uri)))
            {
              AudioCacheService.this.removePending(uri);
              AudioCacheService.this.finishDownload();
            }
          }
        }
      }
    }
  }
  
  /**
   * Built once and reused, so download and PROGRESS change only the text and progress on the same
   * builder; the channel id must match the one onCreate creates.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (this.notificationBuilder == null) {
      this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return this.notificationBuilder;
  }
  
  /**
   * The set is created on first use; adding an uri that is already present changes nothing.
   */
  private void addPending(String uri)
  {
    if (this.pendingDownloads == null) {
      this.pendingDownloads = new android.support.v4.util.ArraySet<>();
    }
    this.pendingDownloads.add(uri);
  }
  
  /**
   * Example: a count of 2 drops to 1 and the notification stays. A count of 1 drops to 0, a save
   * starts if anything changed, and stopForeground(true) removes the notification. The clamp keeps
   * an extra call from pushing the count below zero.
   */
  private void finishDownload()
  {
    this.activeDownloads -= 1;
    if (this.activeDownloads <= 0)
    {
      this.activeDownloads = 0;
      saveCurrentIfChanged();
      stopForeground(true);
    }
  }
  
  /**
   * Example: "/data/cache/track.mp3" gives "track.mp3". "dir\\song.ogg" gives "song.ogg", because
   * backslashes are checked only when there is no '/'. A path with no separator is returned whole,
   * and null gives "".
   */
  private static String fileName(String path)
  {
    String name = "";
    if (path != null)
    {
      name = path;
      int index = name.lastIndexOf('/');
      if (index < 0) {
        index = name.lastIndexOf('\\');
      }
      if (index >= 0) {
        name = name.substring(index + 1);
      }
    }
    return name;
  }
  
  /**
   * Does nothing unless the file name, key and path are all non-empty. All extras of the
   * downloader broadcast are copied first, including any autoplay ones. The three explicit extras
   * are written afterwards, so they replace copied values under the same keys.
   */
  private void startUpdater(String cacheFileName, String key, String path, Intent sourceIntent)
  {
    if ((cacheFileName != null) && (!cacheFileName.isEmpty()) && (key != null) && (!key.isEmpty()) && (path != null) && (!path.isEmpty()))
    {
      Intent intent = new Intent("com.mivorio.dev605364.app826250.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
      if (sourceIntent != null) {
        intent.putExtras(sourceIntent.getExtras());
      }
      intent.putExtra("com.mivorio.dev605364.app826250.extra.AUDIO_CACHE_FILENAME", cacheFileName);
      intent.putExtra("com.mivorio.dev605364.app826250.extra.KEY", key);
      intent.putExtra("com.mivorio.dev605364.app826250.extra.PATH", path);
      ContextCompat.startForegroundService(this, intent);
    }
  }
  
  /**
   * Reports a finished download with its source uri and the local path it was saved to.
   */
  final void sendDownloaded(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev605364.app826250.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", uri);
    intent.putExtra("com.mivorio.dev605364.app826250.extra.TO_PATH", path);
    this.localBroadcastManager.sendBroadcast(intent);
  }
}
