/*
 * Test helpers that supply what a device would around Robolectric, and keep one static
 * AudioService between calls. registerMedia must run before any screen or player opens an asset,
 * so the shadow player and retriever know the durations and tags. startAudioService must run
 * before a screen binds. runStartedServices and until then run the main looper and the queue of
 * started service intents, so the work a screen starts runs on the calling test thread.
 */
package com.mivorio.dev605364.app826250;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * What a real device supplies that Robolectric leaves to the test: the media player's and the
 * metadata retriever's view of the asset tones, and time for background work.
 */
final class Device
{
  private Device()
  {
  }

  /**
   * Every track plays for 3 s and is ready at once. The tones carry the tags they were made with
   * (title, artist Mivorio, the screen's title as album, 2024), keyed by their place in the APK.
   */
  static void registerMedia(Context context) throws IOException
  {
    // The provider ignores the source it is given, so remote files and streams also get 3000 ms
    // and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    // An asset opened by file descriptor is keyed as "asset@" plus its start offset. The keys
    // built below use the same form, so the tags registered for a tone match the source the app
    // hands over later.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
    for (String className : classes) {
      // The text after the last dot is the simple name. With no dot, lastIndexOf gives -1 and the
      // whole string is kept.
      String screen = className.substring(className.lastIndexOf('.') + 1);
      // substring(5) drops the first five characters, so "Audio357355" gives the folder
      // "Audio357355/playlist_826250_605364_357355".
      String folder = screen + "/playlist_826250_605364_" + screen.substring(5);
      // getIdentifier gives 0 for a missing name, so every listed screen needs its title string
      // and both track arrays below.
      int id = context.getResources().getIdentifier(screen + "_activity_title", "string", context.getPackageName());
      String[] files = context.getResources().getStringArray(context.getResources().getIdentifier(screen + "_track_files", "array", context.getPackageName()));
      String[] titles = context.getResources().getStringArray(context.getResources().getIdentifier(screen + "_track_titles", "array", context.getPackageName()));
      for (int i = 0; i < files.length; i++) {
        // openFd is used only for the asset's start offset, and the descriptor is closed at the
        // end of the block. files[i] is tagged with titles[i].
        try (AssetFileDescriptor afd = context.getAssets().openFd(folder + "/" + files[i])) {
          DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
          ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, titles[i]);
          ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
          ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, context.getString(id));
          ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20240101T000000.000Z");
        }
      }
    }
  }

  /**
   * Set by startAudioService and read by runStartedServices. Until it is set, AudioService intents
   * never reach onStartCommand here.
   */
  private static AudioService audioService;

  /**
   * Starts AudioService, so that the screens' binds reach it, and returns it.
   */
  static AudioService startAudioService()
  {
    audioService = Robolectric.buildService(AudioService.class).create().get();
    // Binds to this component now receive this instance's binder, so the screens and the test talk
    // to the same service.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audioService.onBind(null));
    return audioService;
  }

  /**
   * Hands the intents that the code has started so far to their services, as the system would,
   * each on the calling thread: AudioService's to the running one, an IntentService's to a new
   * one.
   */
  static void runStartedServices() throws Exception
  {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    // Idling first runs posted work that may still start services.
    shadowOf(Looper.getMainLooper()).idle();
    // The queue is drained until it is empty. Intents started while one is being handled are
    // picked up in later rounds. Intents for types that match neither branch are taken off the
    // queue and not delivered.
    for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
      // The class is loaded from the intent's component, so only explicit intents can be routed.
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      if ((type == AudioService.class) && (audioService != null)) {
        audioService.onStartCommand(intent, 0, 1);
      }
      else if (IntentService.class.isAssignableFrom(type)) {
        // A new instance is built and created for each intent, with that intent.
        IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
        // getDeclaredMethod does not search superclasses, so onHandleIntent must be declared on
        // the class itself. Invoking it directly runs the job synchronously on this thread instead
        // of a worker thread.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
      }
      // Idling after each intent delivers the broadcasts and callbacks the job posted.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /**
   * Lets background tasks and the main looper run until the condition holds (at most 10 s).
   */
  static void until(BooleanSupplier condition) throws InterruptedException
  {
    // 1000 rounds of a 10 ms sleep give the 10 s cap. The sleep lets real background threads
    // advance. If the condition never holds, the method returns without failing.
    for (int i = 0; (i < 1000) && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // A last idle delivers what the work that made the condition true has posted.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
