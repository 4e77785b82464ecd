/*
 * Drives SetRingtoneService under Robolectric with a fake media provider and checks what it leaves
 * behind: the broadcast it sends, the default tone URI for each type, the media row and file that
 * URI points to, and the toast it shows. Each test builds the service and calls onHandleIntent
 * itself, so the work finishes on the test thread and its results can be checked at once.
 */
package com.mivorio.dev605364.app826250;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
  private static final String P = "com.mivorio.dev605364.app826250.SetRingtoneService.";
  private static final String FOLDER = "Audio357355/playlist_826250_605364_357355";

  private final Application app = RuntimeEnvironment.getApplication();
  private DeviceMediaStore mediaStore;
  private Broadcasts broadcasts;

  @Before
  public void setUp() throws Exception
  {
    Broadcasts.reset();
    // Registers DeviceMediaStore under the "media" authority so the service's inserts land in its
    // rows map, which the first test reads back by id.
    mediaStore = Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    broadcasts = new Broadcasts(P + "RINGTONE_SET", P + "ERROR");
  }

  private void set(AudioItem item, int type)
  {
    Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
            .putExtra(P + "AUDIO_FOLDER", FOLDER).putExtra(P + "RINGTONE_TYPE", type);
    // Calling onHandleIntent directly rather than starting the service keeps the work synchronous,
    // so the asserts that follow already see its effects.
    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
  }

  @Test
  public void anAssetBecomesTheDefaultOfEachType() throws Exception
  {
    byte[] tone;
    try (InputStream in = app.getAssets().open(FOLDER + "/dew.mp3")) {
      // available() sizes the buffer, and the assert on read's count checks that the whole asset
      // arrived in a single read.
      tone = new byte[in.available()];
      assertEquals(tone.length, in.read(tone));
    }
    AudioItem item = new AudioItem("dew.mp3", "Dew", "", AudioItem.TrackType.ASSET);
    for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
      set(item, type);
      // The list must hold exactly one action on every pass, not one per pass so far.
      assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts.actions(null));
      Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(app, type);
      assertNotNull(chosen);
      // The default URI's last segment is the row id the provider assigned, so a last segment of 3
      // reads rows.get(3).
      ContentValues row = mediaStore.rows.get(Integer.parseInt(chosen.getLastPathSegment()));
      // IS_ALARM must be true on the alarm pass only, and false for ringtone and notification.
      assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
      // The file named in the DATA column must match the asset byte for byte.
      assertArrayEquals(tone, Files.readAllBytes(Paths.get(row.getAsString(MediaStore.MediaColumns.DATA))));
    }
    // Alarm is the last type in the loop, so its toast is the latest one.
    assertEquals("Set as alarm sound", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aMissingAssetIsAnError()
  {
    set(new AudioItem("gone.mp3", "Gone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
    assertEquals(Arrays.asList("ERROR"), broadcasts.actions(null));
    assertEquals("Unable to set the ringtone", ShadowToast.getTextOfLatestToast());
  }
}
