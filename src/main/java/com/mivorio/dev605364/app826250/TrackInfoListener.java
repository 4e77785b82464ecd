/*
 * Called from StreamInfoTask.onPostExecute, once for each task that completes.
 */
package com.mivorio.dev605364.app826250;

/**
 * Gets a track's tags on the main thread; the info is never null.
 */
public interface TrackInfoListener
{
  void onTrackInfo(TrackInfo info);
}
