/*
 * A Java-serializable record of one track's cache status; a newly constructed instance is the
 * empty record, with nothing downloaded, state NONE, an empty path and position 0.
 */
package com.mivorio.dev605364.app826250;

import java.io.Serializable;

/**
 * The download cache's record of one track.
 */
public class CacheItem implements Serializable
{
  /**
   * A fixed id keeps files written earlier readable after compatible changes to the class.
   */
  private static final long serialVersionUID = 1L;

  public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  /**
   * The file is downloaded and can be played.
   */
  public boolean cached;
  public CacheState state = CacheState.NONE;
  /**
   * Absolute path of the downloaded copy.
   */
  public String fileName = "";
  /**
   * Saved playback position in ms.
   */
  public int position;

  public static CacheItem empty()
  {
    // Returns a new object on every call, so callers can change it freely.
    return new CacheItem();
  }
}
