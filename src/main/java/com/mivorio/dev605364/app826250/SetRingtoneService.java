/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * its asset folder and the sound type from extras and checks external storage. It then calls
 * setSound, which copies the bytes into the public folder for that type, replaces any media-store
 * row for the same path and makes the new row the default. A success, or a caught IOException,
 * SecurityException or IllegalArgumentException, becomes a local broadcast and a toast.
 */
package com.mivorio.dev605364.app826250;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Sets a track as the ringtone, notification sound or alarm: copies it to the shared folder of
 * that type, adds it to the media store and makes it the default. Broadcasts RINGTONE_SET or
 * ERROR and shows the result as a toast.
 */
public class SetRingtoneService extends IntentService
{
  /**
   * Both the extra names and the broadcast actions are built from this prefix, so senders and
   * receivers must use the same prefix.
   */
  private static final String PREFIX = "com.mivorio.dev605364.app826250.SetRingtoneService.";

  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // A missing type means ringtone; any value that is neither alarm nor notification is also
    // treated as ringtone for the name here and for the folder in setSound.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
            : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
    boolean set = false;
    String message;
    // Without mounted storage the public folder can't be written, so no copy is tried and the
    // error message is shown.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      message = getString(R.string.unable_to_set_no_external_storage, typeName);
    }
    else {
      try {
        setSound(item, folder, type);
        set = true;
        message = getString(R.string.sound_set, typeName);
      }
      catch (IOException | SecurityException | IllegalArgumentException e) {
        e.printStackTrace();
        message = getString(R.string.unable_to_set_sound, typeName);
      }
    }
    Intent broadcast = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
    // An intent matches a filter only if the filter lists all of the intent's categories, so
    // receivers must add CATEGORY_DEFAULT to their filters.
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    final String toast = message;
    // The toast is posted to the main looper because this worker thread has no looper to show it
    // from.
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
      }
    });
  }

  private void setSound(AudioItem item, String folder, int type) throws IOException
  {
    String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
    File dir = Environment.getExternalStoragePublicDirectory(directory);
    // A folder that is missing and can't be created aborts the whole request through the
    // IOException path.
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Unable to create " + dir);
    }
    String name = Uri.parse(item.uri).getLastPathSegment();
    String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
    // A title that isn't blank replaces the last path segment as the file name; every character
    // other than a word character, space, dot or dash becomes an underscore, so "Dawn: Bells?"
    // with an mp3 URI gives "Dawn_ Bells_.mp3". A file with the same name is overwritten.
    if ((item.title != null) && (item.title.trim().length() > 0)) {
      name = item.title.trim().replaceAll("[^\\w .-]", "_") + (extension.isEmpty() ? "" : "." + extension);
    }
    File target = new File(dir, name);

    // The temporary download is deleted in finally, whether the copy worked or not.
    File download = null;
    try {
      InputStream in;
      if (item.isAsset()) {
        in = getAssets().open((folder != null) && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
      }
      else if (item.isShareableUri()) {
        // The cached copy is used only if the map lists it and the file is still on disk;
        // otherwise the track is downloaded to a temporary file in the cache directory.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if ((cache != null) && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
          in = new FileInputStream(cache.getPath(item.uri));
        }
        else {
          download = File.createTempFile("ringtone", extension.isEmpty() ? null : "." + extension, getCacheDir());
          Downloader.download(item.uri, download, "audio/*", Collections.singletonList("text/html"), null);
          in = new FileInputStream(download);
        }
      }
      else {
        in = new FileInputStream(item.uri.startsWith("file://") ? item.uri.substring("file://".length()) : item.uri);
      }
      try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
        byte[] buffer = new byte[16384];
        for (int n; (n = source.read(buffer)) != -1; ) {
          out.write(buffer, 0, n);
        }
      }
    }
    finally {
      if (download != null) {
        download.delete();
      }
    }

    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    Uri table = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
    // Deleting any row with the same path first keeps repeated requests from leaving duplicate
    // rows.
    getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
    values.put(MediaStore.MediaColumns.TITLE, (item.title != null) && !item.title.isEmpty() ? item.title : name);
    // When the extension maps to no MIME type, audio/mpeg is used.
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
    values.put(MediaStore.MediaColumns.SIZE, target.length());
    values.put(MediaStore.Audio.Media.ARTIST, item.artist);
    values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    // A null row means the insert failed; it is turned into an IOException so that the caller
    // reports an error.
    Uri row = getContentResolver().insert(table, values);
    if (row == null) {
      throw new IOException("The media store did not take " + target);
    }
    // This can throw SecurityException when the app may not write system settings; onHandleIntent
    // catches it.
    RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
  }
}
