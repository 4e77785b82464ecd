/*
 * A Runnable that shows track info built only from the item's title and description: it removes
 * dialog 3, clears the task and pending track on outer, blanks the other fields, then shows dialog
 * 2.
 */
package com.mivorio.dev605364.app826250;

final class Audio360125ShowTrackInfoRunnable implements Runnable
{
	final Audio360125 outer;
	final AudioItem item;

	Audio360125ShowTrackInfoRunnable(Audio360125 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio360125.clearTrackInfoTask(outer);
		Audio360125.clearPendingTrack(outer);
		outer.trackInfoTitle = item.title;
		// Blanked so that no values carry over from an earlier lookup.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio360125.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
