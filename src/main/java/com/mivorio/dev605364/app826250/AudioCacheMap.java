/*
 * Keeps one CacheItem per track URI; each setter creates the record on first use and then passes
 * the record's state to the status listener. New download paths are derived from the URI and kept
 * distinct from existing files and recorded paths. Maps merge record by record and persist to
 * app-private files by Java serialization, written through a temporary file.
 */
package com.mivorio.dev605364.app826250;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache's records by track URI. Every change is reported to the status listener.
 * Maps are kept in app-private files by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap
{
  public interface DeleteResultListener
  {
    void onDeleteResult(String uri, String path, boolean deleted);
  }

  /**
   * A shared instance built with no delete listener.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /**
   * Instance methods touch it only while holding this object's lock.
   */
  private final HashMap<String, CacheItem> items = new HashMap<>();
  /**
   * Copied into a local on each change and skipped while null.
   */
  AudioCacheController.StatusListener statusListener;
  DeleteResultListener deleteListener;

  public AudioCacheMap(DeleteResultListener deleteListener)
  {
    this.deleteListener = deleteListener;
  }

  /**
   * Returns the URI's record, first storing an empty one when there is none, so every setter
   * leaves the URI known to contains.
   */
  private CacheItem record(String uri)
  {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem();
      items.put(uri, item);
    }
    return item;
  }

  /**
   * Reports the record's state even when another field, such as the path or position, was what
   * changed.
   */
  private void changed(String uri, CacheItem item)
  {
    AudioCacheController.StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(uri, item.state);
    }
  }

  public synchronized boolean contains(String uri)
  {
    return items.containsKey(uri);
  }

  public synchronized boolean isCached(String uri)
  {
    CacheItem item = items.get(uri);
    return (item != null) && item.cached;
  }

  public synchronized void setCached(String uri, boolean cached)
  {
    CacheItem item = record(uri);
    item.cached = cached;
    changed(uri, item);
  }

  public synchronized CacheItem.CacheState getStatus(String uri)
  {
    CacheItem item = items.get(uri);
    return item != null ? item.state : CacheItem.CacheState.NONE;
  }

  public synchronized void setStatus(String uri, CacheItem.CacheState state)
  {
    CacheItem item = record(uri);
    item.state = state;
    changed(uri, item);
  }

  /**
   * The path of a known URI's file. Anything else is taken as a cache file's name or path and
   * placed in the cache directory.
   */
  public synchronized String getPath(String uriOrName)
  {
    CacheItem item = items.get(uriOrName);
    if (item != null) {
      return item.fileName;
    }
    if ((uriOrName != null) && (uriOrName.length() > 0)) {
      // Example: "/x/y/track.ogg" with no record gives the cache directory plus "/track.ogg",
      // since only the last path element is kept.
      return new File(getDirectory(), new File(uriOrName).getName()).getPath();
    }
    return "";
  }

  public synchronized void setPath(String uri, String path)
  {
    CacheItem item = record(uri);
    item.fileName = path;
    changed(uri, item);
  }

  /**
   * A new file path in the cache directory, named after the URI and used by no record or file.
   */
  public synchronized String createPath(String uri)
  {
    // Example: a URI ending in /song.mp3 gives song.mp3, split below into base song and extension
    // .mp3.
    String name = URLUtil.guessFileName(uri, null, "audio/*");
    int dot = name.lastIndexOf('.');
    // A name with no dot, or only a leading one, keeps the whole name as base, so .hidden becomes
    // .hidden-1.
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    File file = new File(getDirectory(), name);
    // Tries song.mp3, then song-1.mp3, song-2.mp3 and so on; a returned path counts as used only
    // once setPath stores it.
    for (int i = 1; file.exists() || isUsed(file.getPath()); i++) {
      file = new File(getDirectory(), base + "-" + i + extension);
    }
    return file.getPath();
  }

  private boolean isUsed(String path)
  {
    for (CacheItem item : items.values()) {
      if (path.equals(item.fileName)) {
        return true;
      }
    }
    return false;
  }

  public String getDirectory()
  {
    return Environment.getExternalStorageDirectory() + "/Android/data/com.mivorio.dev605364.app826250/files/audio_cache";
  }

  public synchronized CacheItem getItem(String uri)
  {
    CacheItem item = items.get(uri);
    return item != null ? item : CacheItem.empty();
  }

  /**
   * Sets the saved playback position.
   */
  public synchronized void setProgress(String uri, int position)
  {
    CacheItem item = record(uri);
    item.position = position;
    changed(uri, item);
  }

  /**
   * Takes the other map's records. On a clash the other record wins, but keeps this map's
   * downloaded file when it has none.
   */
  public synchronized void mergeFrom(AudioCacheMap other)
  {
    Map<String, CacheItem> others;
    synchronized (other) {
      // The other map's entries are copied while both locks are held, and merging then runs on the
      // copy.
      others = new HashMap<>(other.items);
    }
    for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
      CacheItem mine = items.get(entry.getKey());
      CacheItem theirs = entry.getValue();
      // Example: mine cached at a.mp3 and theirs not cached gives theirs cached at a.mp3; a cached
      // record of theirs keeps its own path.
      if ((mine != null) && mine.cached && !theirs.cached) {
        // The copy shares records, so this changes the CacheItem object the other map also holds.
        theirs.cached = true;
        theirs.fileName = mine.fileName;
      }
      items.put(entry.getKey(), theirs);
      // Every merged URI is reported to this map's listener, changed or not.
      changed(entry.getKey(), theirs);
    }
  }

  /**
   * Reads a map from an app-private file; a missing file throws FileNotFoundException.
   */
  @SuppressWarnings("unchecked")
  static AudioCacheMap read(Context context, String fileName) throws IOException
  {
    try (InputStream in = context.openFileInput(fileName); ObjectInputStream objects = new ObjectInputStream(in)) {
      AudioCacheMap map = new AudioCacheMap(null);
      // Only the cast to Map is checked, not key or value types; a stored non-Map throws
      // ClassCastException, wrapped below.
      map.items.putAll((Map<String, CacheItem>) objects.readObject());
      return map;
    }
    catch (FileNotFoundException e) {
      // Rethrown unwrapped so AudioCacheLoader can report FILE_NOT_FOUND apart from other errors.
      throw e;
    }
    catch (ClassNotFoundException | ClassCastException e) {
      throw new IOException(e);
    }
  }

  /**
   * Writes the map to an app-private file, replacing it only once the new one is complete.
   */
  synchronized void write(Context context, String fileName) throws IOException
  {
    String temp = fileName + ".tmp";
    try (OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE); ObjectOutputStream objects = new ObjectOutputStream(out)) {
      // Serializes the whole HashMap, so CacheItem must be serializable or
      // NotSerializableException is thrown.
      objects.writeObject(items);
    }
    // Renamed over the target only after the streams close, so a failed write leaves the old file
    // untouched; a failed rename throws.
    if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(fileName))) {
      throw new IOException("Unable to replace " + fileName);
    }
  }
}
