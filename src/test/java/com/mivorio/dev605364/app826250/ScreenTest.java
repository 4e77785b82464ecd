/*
 * Opens each of nine screens with Robolectric and exercises them as a user would: clicks on rows
 * and buttons, menu items, context menu entries picked by title, and dialogs. Before each test the
 * tone tags are registered and AudioService is started, so the screen binds to the same service
 * the assertions read. Track arrays can be swapped per test through ShadowTrackArrays, and remote
 * feeds, files and stream status pages come from a LocalServer. After each action, started service
 * intents are delivered and time passes until the service leaves Preparing or a dialog appears.
 */
package com.mivorio.dev605364.app826250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Every job of a screen, run from the screen as a user would. The screens share their layouts,
 * ids and menu, so each test runs on every screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowTrackArrays.class)
public class ScreenTest
{
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens()
  {
    List<Object[]> screens = new ArrayList<>();
    for (String name : new String[]{"Audio357355", "Audio358289", "Audio358293", "Audio358401", "Audio359404", "Audio359410", "Audio360065", "Audio360125", "Audio360129"}) {
      screens.add(new Object[]{name});
    }
    return screens;
  }

  private static final String P = "com.mivorio.dev605364.app826250.";

  private final String screen;
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Kept so that tests can pause, stop, resume and recreate the same screen.
   */
  private ActivityController<? extends Activity> controller;
  private Activity activity;
  private AudioService audioService;
  private LocalServer server;

  public ScreenTest(String screen)
  {
    this.screen = screen;
  }

  @Before
  public void setUp() throws Exception
  {
    Broadcasts.reset();
    Device.registerMedia(app);
    audioService = Device.startAudioService();
    // Mounted external storage is needed when a tone is exported for the ringtone entries.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    server = new LocalServer();
  }

  @After
  public void tearDown()
  {
    server.close();
    ShadowTrackArrays.clear();
  }

  /**
   * Looks up the screen's own resource. For example, res("_track_titles", "array") on Audio357355
   * is R.array.Audio357355_track_titles. A missing resource gives 0.
   */
  private int res(String suffix, String type)
  {
    return app.getResources().getIdentifier(screen + suffix, type, app.getPackageName());
  }

  /**
   * Gives the screen other track entries: each is {file, title, description, type}.
   */
  private void tracks(String[]... entries)
  {
    // Turns rows into the four column arrays. For example, {"a","A","x","asset"} and
    // {"b","B","y","feed"} give files {"a","b"} and types {"asset","feed"}. Each entry needs four
    // values, and this must run before the screen opens so that the screen reads them.
    String[] suffixes = {"_track_files", "_track_titles", "_track_descriptions", "_track_types"};
    for (int column = 0; column < 4; column++) {
      String[] values = new String[entries.length];
      for (int i = 0; i < entries.length; i++) {
        values[i] = entries[i][column];
      }
      ShadowTrackArrays.set(res(suffixes[column], "array"), values);
    }
  }

  private void open() throws Exception
  {
    Intent intent = new Intent().setClassName(app, P + screen);
    controller = Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class), intent).setup();
    activity = controller.get();
    // Delivers the intents started during setup, such as the playlist load, so that the rows
    // exist.
    Device.runStartedServices();
  }

  private void run() throws Exception
  {
    Device.runStartedServices();
    // Waits up to 10 s for the service to leave Preparing. If it never does, the method returns
    // anyway and the assertions that follow catch it.
    Device.until(() -> !audioService.getState().equals(AudioService.PlaybackState.Preparing));
  }

  private View row(int position)
  {
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // Measuring and laying out at 480×1600 makes the RecyclerView bind its holders. A position
    // that does not fit in that space has no holder, and this line then throws.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 1600);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private List<String> rowTitles()
  {
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    List<String> titles = new ArrayList<>();
    // Uses the adapter's count, so every item must fit in the layout that row applies.
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
    }
    return titles;
  }

  private String text(int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private String shown(View view, int id)
  {
    View field = view.findViewById(id);
    // Hidden fields give null, so an expected null means the field is not shown.
    return field.getVisibility() == View.VISIBLE ? ((TextView) field).getText().toString() : null;
  }

  /**
   * Long-presses a row and picks the context menu entry with that title.
   */
  private void contextMenu(int position, int titleId) throws Exception
  {
    // ContextMenuBuilder is internal, so it is built reflectively. createContextMenu fills it
    // through the row's and the activity's handlers, as a long press would.
    ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
            .getConstructor(android.content.Context.class).newInstance(activity);
    row(position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      // Entries are matched by title, so their order does not matter.
      if (item.getTitle().toString().equals(app.getString(titleId))) {
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    throw new AssertionError("no context menu entry " + app.getString(titleId));
  }

  private String sharedText()
  {
    // getNextStartedActivity takes the intent off the queue, so each share is read only once.
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    return share.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void showsItsTracks() throws Exception
  {
    open();
    assertEquals(app.getString(res("_activity_title", "string")), activity.getTitle().toString());
    assertEquals(Arrays.asList(app.getResources().getStringArray(res("_track_titles", "array"))), rowTitles());
    // Before anything plays, the title area shows the no_track text.
    assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
  }

  @Test
  public void playsPausesSkipsSeeksAndStops() throws Exception
  {
    open();
    String[] titles = app.getResources().getStringArray(res("_track_titles", "array"));
    row(0).performClick();
    run();
    assertEquals(titles[0], text(R.id.track_title));
    // The 3000 ms duration that Device gives every track prints as "0:03".
    assertEquals("0:03", text(R.id.time_total));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_now_playing).getVisibility());

    activity.findViewById(R.id.pause).performClick();
    run();
    assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    // The elapsed time blinks while paused, stops blinking while the screen is stopped, and
    // stands still while playing.
    assertTrue(blinks());
    controller.pause().stop();
    assertFalse(blinks());
    controller.start().resume();
    // Resuming starts services again, and delivering them rebinds the screen so the paused time
    // blinks again.
    Device.runStartedServices();
    assertTrue(blinks());
    activity.findViewById(R.id.play).performClick();
    run();
    assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
    assertEquals(titles[0], text(R.id.track_title));
    assertFalse(blinks());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

    activity.findViewById(R.id.next).performClick();
    run();
    assertEquals(titles[1], text(R.id.track_title));
    activity.findViewById(R.id.prev).performClick();
    run();
    assertEquals(titles[0], text(R.id.track_title));

    SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    // Calls the listener as a user drag would, with fromUser true, moving to 2000 ms, which shows
    // as "0:02".
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
    run();
    assertEquals("0:02", text(R.id.time_current));
    assertEquals(2000, seekBar.getProgress());

    shadowOf(activity).clickMenuItem(R.id.stop);
    run();
    assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
    // Stopping clears the title and resets the elapsed time.
    assertEquals("", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
  }

  private boolean blinks()
  {
    java.util.Set<Integer> seen = new java.util.HashSet<>();
    // Samples the visibility after each of three 500 ms steps. For example, VISIBLE, INVISIBLE,
    // VISIBLE gives two distinct values and counts as blinking; a constant value does not.
    for (int i = 0; i < 3; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
      seen.add(activity.findViewById(R.id.time_current).getVisibility());
    }
    return seen.size() > 1;
  }

  @Test
  public void theTrackNamedWhenOpeningPlaysOnceTheListIsReady() throws Exception
  {
    server.put("/feed.xml", "application/rss+xml", PlaylistManagerTest.feed(server));
    // A single feed row, which opening the screen expands into its two episodes.
    tracks(new String[]{server.url("/feed.xml"), "Night Talks", "A feed", "feed"});
    // AutoPlayTrack counts positions in the expanded list. Row 0 is Episode 1, so 1 plays Episode
    // 2.
    Intent intent = new Intent().setClassName(app, P + screen).putExtra("AutoPlayTrack", 1);
    controller = Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class), intent).setup();
    activity = controller.get();
    // Calls run instead of open, so the wait covers the load, the expansion and the preparation.
    run();
    assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
    assertEquals("Episode 2 & more", text(R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatAreKept() throws Exception
  {
    open();
    activity.findViewById(R.id.indicator_shuffle).performClick();
    // One click turns shuffle on. Repeat goes to one track on the first click and to all tracks on
    // the second.
    assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    activity.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    activity.findViewById(R.id.indicator_repeat).performClick();
    assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());

    shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
    // The modes are held by AudioService, so the recreated screen reads them back and draws the
    // repeat-one icon.
    controller.recreate();
    activity = controller.get();
    Device.runStartedServices();
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
    assertEquals(R.drawable.ic_repeat_one_black_24dp,
            shadowOf(((android.widget.ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
  }

  @Test
  public void setsASoundAfterThePermissionDialogs() throws Exception
  {
    // Registers DeviceMediaStore under the media authority, where the app inserts the exported
    // tones.
    DeviceMediaStore mediaStore = Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
    AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
    // With WRITE_SETTINGS errored, the app must first ask the user to allow it to change system
    // settings.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    open();
    contextMenu(0, R.string.audio_context_menu_ringtone);
    // May the app change system settings? The user says yes on the system screen.
    android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.write_settings_permission_request),
            ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
    ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // Allowed before the result comes back, so the app's check on return passes.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    // Then storage; the user allows it.
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    contextMenu(1, R.string.audio_context_menu_notification_sound);
    // 2 % rowTitles().size() wraps on short lists. For example, with two rows the alarm uses row
    // 0.
    contextMenu(2 % rowTitles().size(), R.string.audio_context_menu_alarm_sound);
    Device.runStartedServices();

    String[] files = app.getResources().getStringArray(res("_track_files", "array"));
    int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    for (int i = 0; i < 3; i++) {
      android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
      assertNotNull(uri);
      // The default's last segment is the row index that DeviceMediaStore handed out on insert.
      String path = mediaStore.rows.get(Integer.parseInt(uri.getLastPathSegment())).getAsString(android.provider.MediaStore.MediaColumns.DATA);
      // i % files.length repeats the wrap above. Equal lengths show that each exported copy holds
      // the whole tone.
      try (android.content.res.AssetFileDescriptor tone = app.getAssets().openFd(audioService.getPlaylist().folder + "/" + files[i % files.length])) {
        assertEquals(tone.getLength(), new java.io.File(path).length());
      }
    }
  }

  @Test
  public void sharesWhatIsPlayingOrTheChosenTrack() throws Exception
  {
    open();
    String[] titles = app.getResources().getStringArray(res("_track_titles", "array"));
    shadowOf(activity).clickMenuItem(R.id.share);
    // Nothing has played yet, so the shared text names the app.
    assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sharedText());
    row(0).performClick();
    run();
    shadowOf(activity).clickMenuItem(R.id.share);
    assertEquals(app.getString(R.string.listening_to, titles[0]), sharedText());
    contextMenu(1, R.string.audio_context_menu_share);
    assertEquals(app.getString(R.string.listening_to, titles[1]), sharedText());
  }

  @Test
  public void showsTheTagsOfATrackAndTheStatusOfAStream() throws Exception
  {
    // Served as the stream server's status page. The assertions below read the listener counts 12
    // and 9, the bitrate 128 and the song title from it.
    server.put("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Night Song</body></html>");
    String[] files = app.getResources().getStringArray(res("_track_files", "array"));
    String[] titles = app.getResources().getStringArray(res("_track_titles", "array"));
    String[] descriptions = app.getResources().getStringArray(res("_track_descriptions", "array"));
    tracks(new String[]{files[0], titles[0], descriptions[0], "asset"},
            new String[]{server.url("/stream"), "Night Radio", "A live stream", "stream"},
            new String[]{server.url("/talk.mp3"), "Talk", "A remote file", "file"});
    // Tags are keyed by the remote file's URL, which is where the retriever will look.
    org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(server.url("/talk.mp3"),
            android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
    open();
    // Playing and then pausing track 0 makes the elapsed time blink for the check below.
    row(0).performClick();
    run();
    activity.findViewById(R.id.pause).performClick();
    run();

    contextMenu(0, R.string.audio_context_menu_track_info);
    Device.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    // Showing track info leaves the paused time blinking.
    assertTrue(blinks());
    View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    assertEquals(titles[0], shown(dialog, R.id.title_text));
    assertEquals("Mivorio", shown(dialog, R.id.artist_text));
    assertEquals(app.getString(res("_activity_title", "string")), shown(dialog, R.id.album_text));
    assertEquals("2024", shown(dialog, R.id.year_text));
    assertEquals(descriptions[0], shown(dialog, R.id.description_text));
    assertEquals(null, shown(dialog, R.id.shoutcast_text));
    ShadowDialog.getLatestDialog().dismiss();
    // A device prepares a managed dialog on every showDialog; Robolectric only when it makes one.
    activity.removeDialog(2);

    contextMenu(1, R.string.audio_context_menu_track_info);
    // A stream's status arrives from the network later, so this waits until the status line is
    // shown.
    Device.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null
            && shown(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.shoutcast_text) != null);
    dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    assertTrue(shown(dialog, R.id.title_text).contains("Night Song"));
    String status = shown(dialog, R.id.shoutcast_text);
    assertTrue(status, status.contains(app.getString(R.string.metadata_status_online)));
    assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
    assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
    assertEquals(null, shown(dialog, R.id.artist_text));
    ShadowDialog.getLatestDialog().dismiss();
    activity.removeDialog(2);

    contextMenu(2, R.string.audio_context_menu_track_info);
    Device.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    assertEquals("Talk", shown(dialog, R.id.title_text));
    assertEquals("Ann", shown(dialog, R.id.artist_text));
    assertEquals(null, shown(dialog, R.id.shoutcast_text));
  }

  /**
   * Opens the first track's info and returns the server status it shows, or null.
   */
  private String streamStatus() throws Exception
  {
    contextMenu(0, R.string.audio_context_menu_track_info);
    Device.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    // null when the status field is hidden.
    String status = shown(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.shoutcast_text);
    ShadowDialog.getLatestDialog().dismiss();
    activity.removeDialog(2);
    return status;
  }

  @Test
  public void aStreamIsAskedAgainAfterANetworkFailureButNotAfterABadPage() throws Exception
  {
    int port;
    // Takes a free port and closes it again, so nothing listens there and the first lookup fails
    // with a network error.
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    tracks(new String[]{"http://127.0.0.1:" + port + "/stream", "Night Radio", "A live stream", "stream"});
    open();
    assertEquals(null, streamStatus());
    // A server now answers on that port, and the screen asks again.
    try (LocalServer radio = new LocalServer(port)) {
      radio.put("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Night Song</body></html>");
      assertTrue(streamStatus().contains(app.getString(R.string.metadata_status_online)));
      // A non-HTML reply makes the status null. Restoring the good page afterwards still gives
      // null, so that stream is not asked again.
      radio.put("/7.html", 200, "audio/mpeg", new byte[8]);
      assertEquals(null, streamStatus());
      radio.put("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Night Song</body></html>");
      assertEquals(null, streamStatus());
    }
  }

  @Test
  public void refreshExpandsTheFeedAgain() throws Exception
  {
    server.put("/feed.xml", "application/rss+xml", PlaylistManagerTest.feed(server));
    tracks(new String[]{server.url("/feed.xml"), "Night Talks", "A feed", "feed"});
    open();
    assertEquals(Arrays.asList("Episode 1", "Episode 2 & more"), rowTitles());

    // Inserts Episode 0 before the first item.
    server.put("/feed.xml", "application/rss+xml", PlaylistManagerTest.feed(server).replaceFirst("<item>",
            "<item><title>Episode 0</title><enclosure url=\"" + server.url("/ep0.mp3") + "\"/></item><item>"));
    shadowOf(activity).clickMenuItem(R.id.refresh);
    // Delivering the refresh's intents is enough, because runStartedServices runs the expansion
    // synchronously.
    Device.runStartedServices();
    assertEquals(Arrays.asList("Episode 0", "Episode 1", "Episode 2 & more"), rowTitles());
  }

  @Test
  public void trackInfoOfAnAssetMissingFromTheApkShowsTheTracksOwnTitleAndDescription() throws Exception
  {
    // The screen's folder holds no such asset.
    tracks(new String[]{"missing.mp3", "Lost Song", "Not in the APK", "asset"});
    open();
    contextMenu(0, R.string.audio_context_menu_track_info);
    Device.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    assertEquals("Lost Song", shown(dialog, R.id.title_text));
    assertEquals("Not in the APK", shown(dialog, R.id.description_text));
    assertEquals(null, shown(dialog, R.id.artist_text));
  }

  @Test
  public void turningTheScreenWhileAnAssetsInfoIsFetchedBeforeTheListReloadsShowsTheTracksOwnInfo() throws Exception
  {
    server.put("/feed.xml", "application/rss+xml", PlaylistManagerTest.feed(server));
    String[] files = app.getResources().getStringArray(res("_track_files", "array"));
    tracks(new String[]{files[0], "Sunrise", "A tone", "asset"}, new String[]{server.url("/feed.xml"), "Night Talks", "A feed", "feed"});
    open();
    // The fetch waits behind other work, so the screen turns while the wait dialog shows.
    java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
    // The only task on AsyncTask's serial executor waits on busy, so the info fetch queued behind
    // it cannot run until countDown.
    android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
      try {
        busy.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    contextMenu(0, R.string.audio_context_menu_track_info);
    controller.recreate();
    activity = controller.get();
    // A device shows the restored wait dialog again; Robolectric leaves that to the caller.
    activity.showDialog(3);
    // Releases the fetch, whose result must reach the recreated screen.
    busy.countDown();
    Device.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    assertEquals("Sunrise", shown(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
  }

  @Test
  public void aWaitDialogRestoredWithNoTrackChosenSaysTrackInfoIsUnavailable() throws Exception
  {
    open();
    // With no track chosen, the restored wait dialog has nothing to fetch.
    activity.showDialog(3);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void goToCurrentTrackWithNothingPlayingSaysSo() throws Exception
  {
    open();
    shadowOf(activity).clickMenuItem(R.id.goto_current_track);
    assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aTrackWithoutATitleSaysSo() throws Exception
  {
    String[] files = app.getResources().getStringArray(res("_track_files", "array"));
    // The title and description are both empty.
    tracks(new String[]{files[0], "", "", "asset"});
    open();
    assertEquals(Arrays.asList(app.getString(R.string.track_has_no_title)), rowTitles());
  }

  @Test
  public void homeListsTheOtherScreensAndOpensTheOnePicked() throws Exception
  {
    open();
    shadowOf(activity).clickMenuItem(android.R.id.home);
    android.support.v7.app.AlertDialog list = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    android.widget.ListView items = list.getListView();
    // Eight entries are listed. The fourth is picked, and the screen it opens must have that
    // entry's title as its activity title.
    assertEquals(8, items.getAdapter().getCount());
    String picked = items.getAdapter().getItem(3).toString();
    shadowOf(items).performItemClick(3);
    Intent opened = shadowOf(activity).getNextStartedActivity();
    String className = opened.getComponent().getClassName();
    String pickedScreen = className.substring(className.lastIndexOf('.') + 1);
    assertEquals(app.getString(app.getResources().getIdentifier(pickedScreen + "_activity_title", "string", app.getPackageName())), picked);
  }
}
