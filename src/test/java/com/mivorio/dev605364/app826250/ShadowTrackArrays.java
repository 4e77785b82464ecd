/*
 * Replaces Resources.getStringArray so tests can swap in the entries of an array by id. set and
 * clear fill the static map that getStringArray checks first, and an id with no entry falls back
 * to the real resources.
 */
package com.mivorio.dev605364.app826250;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets a test give a screen's track arrays other entries, such as a stream or a feed served on
 * 127.0.0.1, as a build with other content would.
 */
@Implements(Resources.class)
public class ShadowTrackArrays extends ShadowResources
{
  /**
   * Static, so entries outlive a test unless clear is called.
   */
  private static final Map<Integer, String[]> arrays = new HashMap<>();

  @RealObject
  private Resources realResources;

  static void set(int arrayId, String... entries)
  {
    arrays.put(arrayId, entries);
  }

  static void clear()
  {
    arrays.clear();
  }

  @Implementation
  protected String[] getStringArray(int id)
  {
    String[] entries = arrays.get(id);
    // A clone is returned so callers can't change the stored entries, and @Direct reaches the real
    // method without passing through this shadow again.
    return entries != null ? entries.clone() : reflector(ArraysReflector.class, realResources).getStringArray(id);
  }

  @ForType(Resources.class)
  interface ArraysReflector
  {
    @Direct
    String[] getStringArray(int id);
  }
}
