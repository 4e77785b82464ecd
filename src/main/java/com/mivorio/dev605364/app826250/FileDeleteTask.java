/*
 * Runs file deletions on AsyncTask's background thread and passes one combined result to the
 * callback on the main thread.
 */
package com.mivorio.dev605364.app826250;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background; the callback learns on the main thread whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
  public interface DeleteCallback
  {
    void onDeleted(boolean deleted);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    boolean deleted = true;
    for (String path : paths) {
      File file = new File(path);
      // A file that is already missing counts as deleted, and the loop tries every path even after
      // a failure; with no paths the result is true.
      deleted &= !file.exists() || file.delete();
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted)
  {
    // The callback is called without a null check, so it must be supplied.
    callback.onDeleted(deleted);
  }
}
