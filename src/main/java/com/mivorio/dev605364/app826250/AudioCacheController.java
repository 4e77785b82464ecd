/*
 * Declares the callback by which the download cache reports a track URI's new cache state.
 */
package com.mivorio.dev605364.app826250;

/**
 * What a screen holds of the download cache.
 */
public interface AudioCacheController
{
  interface StatusListener
  {
    void onStatusChanged(String uri, CacheItem.CacheState state);
  }
}
