/*
 * Static helpers resolve one theme attribute at a time through obtainStyledAttributes and always
 * recycle the TypedArray. The text colour methods take a context already wrapped by
 * createThemedContext, so that they read that theme rather than the caller's.
 */
package com.mivorio.dev605364.app826250;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
final class ThemeUtils
{
  /**
   * The screens' initial control colour, used when a theme gives no primary text colour.
   */
  private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

  private ThemeUtils()
  {
  }

  /**
   * The colour value of a theme attribute, or 0 when it is unset or not a colour.
   */
  static int resolveColor(Context ctx, int attr)
  {
    TypedArray a = ctx.obtainStyledAttributes(new int[]{attr});
    try {
      // getColor throws when the attribute holds a value that isn't a colour; the catch turns that
      // into 0, and finally still recycles.
      return a.getColor(0, 0);
    }
    catch (RuntimeException e) {
      return 0;
    }
    finally {
      a.recycle();
    }
  }

  /**
   * The resource id a theme attribute refers to, or 0 when it is unset.
   */
  static int resolveResourceId(Context ctx, int attr)
  {
    TypedArray a = ctx.obtainStyledAttributes(new int[]{attr});
    int id = a.getResourceId(0, 0);
    a.recycle();
    return id;
  }

  static Context createThemedContext(Context ctx, int themeResId)
  {
    return new ContextThemeWrapper(ctx, themeResId);
  }

  static int getPrimaryTextColor(Context themed)
  {
    ColorStateList colors = getColors(themed, android.R.attr.textColorPrimary);
    // getColorStateList returns null for an unset attribute, which is why both text colour methods
    // need their fallbacks.
    return colors != null ? colors.getDefaultColor() : DEFAULT_TEXT_COLOR;
  }

  /**
   * The active colour with the alpha of the theme's secondary text colour, or the active colour
   * itself when the theme has none.
   */
  static int getSecondaryTextColor(Context themed, int active)
  {
    ColorStateList colors = getColors(themed, android.R.attr.textColorSecondary);
    if (colors == null) {
      return active;
    }
    // Only the alpha byte comes from the theme: a secondary colour with alpha 0x80 and an active
    // colour of 0xFF336699 give 0x80336699.
    return (colors.getDefaultColor() & 0xFF000000) | (active & 0x00FFFFFF);
  }

  private static ColorStateList getColors(Context themed, int attr)
  {
    TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
    ColorStateList colors = a.getColorStateList(0);
    a.recycle();
    return colors;
  }
}
