/*
 * Handles a failed track info fetch by dropping dialog 3 and showing the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev605364.app826250;

import android.widget.Toast;

final class Audio357355$TrackInfoFailedRunnable implements Runnable {
   final Audio357355 activity;

   Audio357355$TrackInfoFailedRunnable(Audio357355 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Dismisses dialog 3 and shows a long toast.
      this.activity.removeDialog(3);
      // No track info field or flag of the activity changes.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
