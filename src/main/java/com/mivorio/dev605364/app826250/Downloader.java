/*
 * Streams a URL into a sibling ".part" file and renames it over the target only after the whole
 * body is read, so the target never holds a partial download. Checks run in order: HTTP status,
 * then content type, then the body. The callback gets the expected size once, then cumulative
 * counts at intervals set by its threshold, and may stop the download at each report. The finally
 * block deletes the part file and disconnects on every path, success included.
 */
package com.mivorio.dev605364.app826250;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Downloads a URL to a file, reporting progress. The file appears only once it is complete.
 */
final class Downloader
{
  interface ProgressCallback
  {
    /**
     * Returns true to stop the download.
     */
    boolean onProgress(long bytesDownloaded);

    void setTotalBytes(long totalBytes);

    int getUpdateThreshold();
  }

  private Downloader()
  {
  }

  /**
   * Fails with an IOException on a non-2xx reply or an unacceptable content type. A download that
   * the callback stops leaves no file and returns normally.
   */
  static void download(String from, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                       ProgressCallback callback) throws IOException
  {
    URLConnection connection = new URL(from).openConnection();
    // Connecting may take up to 15 s, and each single read may wait up to 30 s.
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    if (acceptHeader != null) {
      connection.setRequestProperty("Accept", acceptHeader);
    }
    File part = new File(to.getPath() + ".part");
    try {
      if (connection instanceof HttpURLConnection) {
        int code = ((HttpURLConnection) connection).getResponseCode();
        // Integer division keeps only the class of the code, e.g. 206 gives 2 and passes, while
        // 304 or 404 fail.
        if (code / 100 != 2) {
          throw new IOException("HTTP " + code + " " + ((HttpURLConnection) connection).getResponseMessage() + ": " + from);
        }
      }
      String type = connection.getContentType();
      // Parameters are dropped and the type lowercased, e.g. "Audio/MPEG; charset=x" becomes
      // "audio/mpeg"; a missing type becomes "".
      String baseType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
      if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(baseType)) {
        throw new IOException("Unacceptable content type " + baseType + ": " + from);
      }
      if (callback != null) {
        // An unknown length, reported as -1, is passed on as 0.
        callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
      }
      long total = 0;
      long reported = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
          total += n;
          // Reports come once at least the threshold has arrived since the last one, e.g. a
          // threshold of 65536 with full 16384-byte reads reports at 65536, 131072 and so on.
          if ((callback != null) && (total - reported >= callback.getUpdateThreshold())) {
            reported = total;
            if (callback.onProgress(total)) {
              // Stopping returns before the rename, so the target is left untouched and finally
              // removes the part file.
              return;
            }
          }
        }
      }
      // An existing target is deleted first, because renameTo can fail when the destination
      // exists.
      if ((to.exists() && !to.delete()) || !part.renameTo(to)) {
        throw new IOException("Unable to write " + to);
      }
    }
    finally {
      // After a successful rename the part file no longer exists, so this delete does nothing.
      part.delete();
      if (connection instanceof HttpURLConnection) {
        ((HttpURLConnection) connection).disconnect();
      }
    }
  }
}
