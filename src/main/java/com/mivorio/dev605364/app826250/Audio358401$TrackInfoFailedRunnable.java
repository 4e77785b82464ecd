/*
 * Handles a failed track info lookup; it changes no track info field of the activity and leaves
 * showingTrackInfo as it was.
 */
package com.mivorio.dev605364.app826250;

import android.widget.Toast;

final class Audio358401$TrackInfoFailedRunnable implements Runnable {
    final Audio358401 activity;


    Audio358401$TrackInfoFailedRunnable(final Audio358401 activity) {
        this.activity = activity;
    }


    /**
     * Removes dialog 3 and shows a long toast instead of the track info dialog.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Uses the activity as the toast's context.
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
