/*
 * Handles a failed track info lookup by showing the unable_to_get_track_info message as a long
 * toast.
 */
package com.mivorio.dev605364.app826250;

import android.widget.Toast;

final class Audio358395$TrackInfoFailedRunnable implements Runnable {
    final Audio358395 activity;

    Audio358395$TrackInfoFailedRunnable(Audio358395 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        // No track info field or flag of the activity changes.
        this.activity.removeDialog(3);
        // Removes dialog 3, then shows a toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
