package com.mivorio.dev605364.app826250;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset: an http(s) URL, a file:// URL or a path.
 */
public class StreamInfoTask extends MetadataTask<String, TrackInfo>
{
  private final TrackInfoListener listener;

  public StreamInfoTask(TrackInfoListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(String... uris)
  {
    String uri = uris[0];
    try {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      if (uri.startsWith("http://") || uri.startsWith("https://")) {
        retriever.setDataSource(uri, new HashMap<String, String>());
      }
      else {
        retriever.setDataSource(uri.startsWith("file://") ? uri.substring("file://".length()) : uri);
      }
      return readTags(retriever);
    }
    catch (RuntimeException e) {
      return new TrackInfo();
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info)
  {
    listener.onTrackInfo(info);
  }
}
