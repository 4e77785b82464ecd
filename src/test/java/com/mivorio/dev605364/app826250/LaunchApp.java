/*
 * Resolves the app's LAUNCHER activity through the package manager and drives it as a user would,
 * printing its state instead of asserting it. Media tags and the bound AudioService are set up
 * through Device before the screen is built. After each step the started service intents are
 * delivered, so list loading and playback actually happen. One second of main-looper time then
 * passes, so the elapsed time can move before the second print.
 */
package com.mivorio.dev605364.app826250;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: opens the screen that the manifest marks LAUNCHER on the device (Robolectric),
 * prints what it shows, presses play and prints it again. It checks nothing.
 * Run: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp
{
  @Test
  public void start() throws Exception
  {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    // The first matching activity is used. An empty result would throw.
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
    // Both must come before the screen is built, because its first bind and metadata lookups
    // happen during setup.
    Device.registerMedia(RuntimeEnvironment.getApplication());
    Device.startAudioService();
    Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
    // setup runs create, start, post-create and resume, and makes the window visible.
    Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
    Device.runStartedServices();
    print(activity);
    activity.findViewById(R.id.play).performClick();
    Device.runStartedServices();
    // Advances the main looper's clock by 1000 ms, running the delayed updates due in that time.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
    print(activity);
  }

  private static void print(Activity activity)
  {
    System.out.println("== " + activity.getTitle());
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // getChildCount counts only rows that are laid out, not every item in the adapter.
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      // Rows whose now-playing marker is visible print with " > ".
      boolean playing = row.findViewById(R.id.row_now_playing).getVisibility() == View.VISIBLE;
      System.out.println((playing ? " > " : "   ") + ((TextView) row.findViewById(R.id.row_title)).getText()
              + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
    }
    System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText() + "  "
            + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
            + ((TextView) activity.findViewById(R.id.time_total)).getText()
            + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "  [pause]" : "  [play]"));
  }
}
