/*
 * Turns a string resource id into text, using the application label as a fallback whenever the id
 * names no string resource.
 */
package com.mivorio.dev605364.app826250;

import android.content.Context;
import android.content.res.Resources;

/**
 * The key the screens keep for their share text (the application label's resource), and the
 * name it stands for.
 */
final class AccentColors
{
  private AccentColors()
  {
  }

  static int getDefault(Context ctx)
  {
    return ctx.getApplicationInfo().labelRes;
  }

  static String getName(Context ctx, int id)
  {
    try {
      // An id with no string resource throws NotFoundException here.
      return ctx.getString(id);
    }
    catch (Resources.NotFoundException e) {
      return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }
  }
}
