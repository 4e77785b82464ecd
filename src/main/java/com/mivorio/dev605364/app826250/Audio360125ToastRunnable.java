package com.mivorio.dev605364.app826250;

import android.widget.Toast;

/**
 * A Runnable that shows the unable_to_get_track_info string as a long toast, with outer as its
 * context.
 */
final class Audio360125ToastRunnable implements Runnable
{
	final Audio360125 outer;

	Audio360125ToastRunnable(Audio360125 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
