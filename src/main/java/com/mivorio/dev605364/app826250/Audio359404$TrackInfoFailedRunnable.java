/*
 * Handles a failed track info lookup by removing dialog 3 and showing the unable_to_get_track_info
 * message as a long toast, leaving every field alone.
 */
package com.mivorio.dev605364.app826250;

import android.widget.Toast;

final class Audio359404$TrackInfoFailedRunnable
implements Runnable
{

    final Audio359404 activity;

    Audio359404$TrackInfoFailedRunnable(Audio359404 audio359404)
    {
        activity = audio359404;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Closes dialog 3.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
