/*
 * Reads a track's tags in the background from one asset file descriptor and hands the TrackInfo to
 * the listener given at construction when the task finishes.
 */
package com.mivorio.dev605364.app826250;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
  private final TrackInfoListener listener;

  public AssetMetadataTask(TrackInfoListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
  {
    // Only the first descriptor is used.
    AssetFileDescriptor afd = descriptors[0];
    try {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      // Offset and length limit reading to the asset's own bytes within the file behind the
      // descriptor.
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return readTags(retriever);
    }
    catch (RuntimeException e) {
      // Any runtime failure gives an empty TrackInfo rather than null.
      return new TrackInfo();
    }
    finally {
      // The descriptor is closed on success and on failure alike.
      try {
        afd.close();
      }
      catch (IOException e) {
        // nothing left to do
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info)
  {
    listener.onTrackInfo(info);
  }
}
