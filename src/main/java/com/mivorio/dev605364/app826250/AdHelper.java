/*
 * Hides the given ad layout when asked to load an ad; refresh does nothing.
 */
package com.mivorio.dev605364.app826250;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: no ad is loaded, and the ad
 * slot stays hidden.
 */
final class AdHelper
{
  private AdHelper()
  {
  }

  static void loadContentAd(Activity activity, LinearLayout adLayout)
  {
    // A null layout is skipped without error.
    if (adLayout != null) {
      adLayout.setVisibility(View.GONE);
    }
  }

  static void refresh()
  {
  }
}
