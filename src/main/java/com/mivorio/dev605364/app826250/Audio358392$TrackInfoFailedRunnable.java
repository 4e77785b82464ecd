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
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio358392 audio;
}
