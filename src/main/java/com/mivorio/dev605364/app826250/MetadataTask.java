/*
 * Subclasses do their work in AsyncTask's doInBackground and get the result on the main thread;
 * they share the static readTags helper, which turns a MediaMetadataRetriever's tags into a
 * TrackInfo and always releases the retriever, even when reading a tag throws.
 */
package com.mivorio.dev605364.app826250;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that read a track's tags or a stream's status.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
  /**
   * Reads the tags of the retriever's source and releases it. The year falls back to the start
   * of the date, the artist to the album artist.
   */
  static TrackInfo readTags(MediaMetadataRetriever retriever)
  {
    TrackInfo info = new TrackInfo();
    try {
      info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      if (info.artist == null) {
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
      }
      info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
      // Only used when there is no year tag, and only when the date has at least four characters:
      // "20190412" gives "2019", while "19" is ignored and the year stays null.
      if ((info.year == null) && (date != null) && (date.length() >= 4)) {
        info.year = date.substring(0, 4);
      }
    }
    finally {
      // Runs in finally so the retriever is released even when extraction throws; an exception
      // from a second release is swallowed so that it can't hide the first error.
      try {
        retriever.release();
      }
      catch (Exception e) {
        // already released
      }
    }
    return info;
  }
}
