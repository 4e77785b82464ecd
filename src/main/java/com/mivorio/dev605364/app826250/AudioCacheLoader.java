/*
 * Loads one cache file per intent on the service's worker thread and reports the outcome to the
 * app by local broadcast.
 */
package com.mivorio.dev605364.app826250;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a download-cache file, registers its map with AudioCacheService under the file's name,
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and the MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService
{
  /**
   * Prefix of every extra key and broadcast action; receivers must use the same strings.
   */
  private static final String PACKAGE = "com.mivorio.dev605364.app826250.";

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra(PACKAGE + "extra.FILENAME");
    String result;
    try {
      // Registration happens only after the whole file is read, so a failed read registers
      // nothing.
      AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
      result = "LOADED";
    }
    catch (FileNotFoundException e) {
      // FileNotFoundException is caught before IOException, its superclass, so a missing file is
      // reported apart from other read failures.
      result = "FILE_NOT_FOUND";
    }
    catch (IOException e) {
      result = "ERROR";
    }
    Intent broadcast = new Intent(PACKAGE + "AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(PACKAGE + "extra.FILENAME", fileName);
    // Copied from the request, false when absent.
    broadcast.putExtra(PACKAGE + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PACKAGE + "extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
