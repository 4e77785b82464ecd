/*
 * Handles a failed lookup; it leaves every track info field and the showingTrackInfo flag as they
 * were.
 */
package com.mivorio.dev605364.app826250;

import android.widget.Toast;

final class Audio359410$TrackInfoFailedRunnable implements Runnable
{
	final Audio359410 outer;

	Audio359410$TrackInfoFailedRunnable(Audio359410 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		// Clears the pending dialog and reports the failure instead of showing track info.
		outer.removeDialog(3);
		// Long toast with the unable_to_get_track_info string.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
