/*
 * Keeps media rows in memory. insert appends a copy of the values and returns the uri with the
 * row's index as its id. getType and openFile later find that row by parsing the uri's last
 * segment. delete blanks rows found by file path instead of removing them, so ids handed out
 * earlier keep pointing at the same rows.
 */
package com.mivorio.dev605364.app826250;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, which Robolectric doesn't have: rows of audio files by id, whose
 * type and content come from the file each row names.
 */
public class DeviceMediaStore extends ContentProvider
{
  /**
   * Package-visible so tests can read what the app inserted. A null entry is a deleted row.
   */
  final List<ContentValues> rows = new ArrayList<>();

  @Override
  public boolean onCreate()
  {
    return true;
  }

  private ContentValues row(Uri uri)
  {
    // A non-numeric last segment throws NumberFormatException, and ids past the end give null.
    int id = Integer.parseInt(uri.getLastPathSegment());
    return id < rows.size() ? rows.get(id) : null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    rows.add(new ContentValues(values));
    return Uri.withAppendedPath(uri, String.valueOf(rows.size() - 1));
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    int deleted = 0;
    for (int i = 0; i < rows.size(); i++) {
      // Only selectionArgs[0] is used, compared with each live row's DATA. The selection text is
      // ignored.
      if ((rows.get(i) != null) && rows.get(i).getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0])) {
        rows.set(i, null);
        deleted++;
      }
    }
    return deleted;
  }

  @Override
  public String getType(Uri uri)
  {
    ContentValues row = row(uri);
    return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
  {
    ContentValues row = row(uri);
    if (row == null) {
      throw new FileNotFoundException(uri.toString());
    }
    // The file is always opened read-only, whatever mode was asked for.
    return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    // Always an empty cursor with only _ID, so a lookup never finds an existing row.
    return new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    // Updates change nothing and report 0 rows.
    return 0;
  }
}
