/*
 * A test receiver registered with the application's LocalBroadcastManager for the given actions
 * appends every matching intent to received in arrival order. Tests read and clear that list
 * directly or through actions.
 */
package com.mivorio.dev605364.app826250;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the local broadcasts of the given actions, as a screen's receivers get them.
 */
final class Broadcasts extends BroadcastReceiver
{
  /**
   * Filled on the main looper as broadcasts are delivered; tests clear it themselves or through
   * actions.
   */
  final List<Intent> received = new ArrayList<>();

  /**
   * Drops the process-wide LocalBroadcastManager, so that receivers registered in an earlier test
   * of the same class loader get nothing.
   */
  static void reset() throws ReflectiveOperationException
  {
    // The private static field is set to null, so the next getInstance creates a new manager; this
    // must run before any Broadcasts is constructed in a test.
    java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  Broadcasts(String... actions)
  {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // Senders add CATEGORY_DEFAULT, and an intent matches only if the filter lists all of its
    // categories.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    received.add(intent);
  }

  /**
   * Delivers what is pending and returns the actions received so far, the part after the last
   * dot, with the extra named by key in brackets when present.
   */
  List<String> actions(String key)
  {
    // LocalBroadcastManager hands broadcasts to receivers through the main looper, so idling it
    // first delivers any that are pending.
    shadowOf(Looper.getMainLooper()).idle();
    List<String> names = new ArrayList<>();
    for (Intent intent : received) {
      String action = intent.getAction();
      String name = action.substring(action.lastIndexOf('.') + 1);
      // For example, action P + "AudioCache.broadcast.SAVED" carrying FILENAME "audio_cache.dat"
      // becomes "SAVED[audio_cache.dat]" when key names that extra.
      Object extra = key != null && intent.getExtras() != null ? intent.getExtras().get(key) : null;
      names.add(extra != null ? name + "[" + extra + "]" : name);
    }
    // Clearing means the next call returns only the broadcasts received after this one.
    received.clear();
    return names;
  }
}
