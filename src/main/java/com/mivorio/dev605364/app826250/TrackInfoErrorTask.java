/*
 * Runnable that removes dialog 3 from its activity and then shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev605364.app826250;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio360129 activity;
    TrackInfoErrorTask(Audio360129 audio360129)
    {
        activity = audio360129;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
