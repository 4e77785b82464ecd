/*
 * Handles a failed lookup by removing dialog 3 and showing the unable_to_get_track_info message as
 * a long toast; no track info field changes.
 */
package com.mivorio.dev605364.app826250;

import android.widget.Toast;

final class Audio358392$TrackInfoFailedRunnable
    implements Runnable
{

    Audio358392$TrackInfoFailedRunnable(Audio358392 audio358392)
    {
        audio = audio358392;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio358392 audio;
}
