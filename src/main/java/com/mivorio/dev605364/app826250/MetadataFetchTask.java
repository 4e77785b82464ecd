/*
 * Runs on AsyncTask: doInBackground fetches and parses the status page off the main thread and
 * leaves the stream URL and any error code in fields, then onPostExecute reports to the listener
 * on the main thread. A null result is the only failure signal between the two steps, so every
 * failing path sets errorCode before it returns null.
 */
package com.mivorio.dev605364.app826250;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status from the /7.html page of its server. On failure the
 * listener gets onError with the stream URL and a code, then the empty status: -1 for a page
 * that can't be parsed, -2 for a network failure, -3 when the server has no status page.
 */
public class MetadataFetchTask extends MetadataTask<String, StreamStatus>
{
  public interface DownloadListener
  {
    void onResult(StreamStatus result);

    void onError(String url, int code);
  }

  private static final int MAX_PAGE_BYTES = 8192;

  private final DownloadListener listener;
  private String url;
  private int errorCode;

  public MetadataFetchTask(DownloadListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected StreamStatus doInBackground(String... urls)
  {
    url = urls[0];
    String page;
    try {
      URL stream = new URL(url);
      // Keeps the stream's protocol, host and port but replaces its path and query with /7.html; a
      // port of -1 (none in the URL) means the default port is used.
      HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
              .openConnection();
      // A SHOUTcast v1 server sends the stream itself unless the client looks like a browser.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      try {
        String type = connection.getContentType();
        // A reply outside 2xx, a missing content type or a non-text one all count as the server
        // having no status page.
        if ((connection.getResponseCode() / 100 != 2) || (type == null) || !type.startsWith("text/")) {
          errorCode = -3;
          return null;
        }
        page = read(connection.getInputStream());
      }
      finally {
        connection.disconnect();
      }
    }
    catch (IOException e) {
      errorCode = -2;
      return null;
    }

    // Html.fromHtml strips the markup, and the split limit of 7 keeps any commas in the trailing
    // text field, so "5,1,20,100,3,128,A, B" gives fields[6] = "A, B".
    String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
    try {
      if (fields.length < 6) {
        throw new NumberFormatException(page);
      }
      return new StreamStatus(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
              Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
              Integer.parseInt(fields[5].trim()), fields.length > 6 ? fields[6] : "");
    }
    catch (NumberFormatException e) {
      errorCode = -1;
      return null;
    }
  }

  private static String read(InputStream in) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    // The size is checked before each read, so the kept page can pass the limit by up to 1023
    // bytes: 8191 bytes held plus a full 1024-byte read gives 9215.
    for (int n; (bytes.size() < MAX_PAGE_BYTES) && ((n = in.read(buffer)) != -1); ) {
      bytes.write(buffer, 0, n);
    }
    // ISO-8859-1 maps every byte to one character, so decoding can't fail.
    return bytes.toString("ISO-8859-1");
  }

  @Override
  protected void onPostExecute(StreamStatus result)
  {
    // onError always comes before onResult, and onResult always gets a status, the empty one on
    // failure.
    if (result == null) {
      listener.onError(url, errorCode);
      result = StreamStatus.empty();
    }
    listener.onResult(result);
  }
}
