/*
 * Removes dialog 3 from the owning Audio358293 and shows a long toast with the
 * unable_to_get_track_info string, without touching any track-info fields.
 */
package com.mivorio.dev605364.app826250;

import android.widget.Toast;

final class Audio358293$TrackInfoFailedRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio358293 owner;

    Audio358293$TrackInfoFailedRunnable(Audio358293 audio)
    {
        super();
        owner = audio;
    }
}
