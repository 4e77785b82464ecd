/*
 * Handles a failed lookup by removing dialog 3 and showing the unable_to_get_track_info message as
 * a long toast; no info field changes.
 */
package com.mivorio.dev605364.app826250;

import android.widget.Toast;

final class Audio360131$TrackInfoFailedRunnable
implements Runnable {
    final Audio360131 owner;

    Audio360131$TrackInfoFailedRunnable(Audio360131 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
