/*
 * Opens dialog 2 for one audio item without fetched track info, after removing dialog 3.
 */
package com.mivorio.dev605364.app826250;

final class Audio359410$ShowTrackInfoRunnable implements Runnable
{
	final Audio359410 outer;
	final AudioItem item;

	Audio359410$ShowTrackInfoRunnable(Audio359410 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.cancelTrackInfo();
		// The menu is refreshed here before the flag becomes true, whereas
		// Audio359410$TrackInfoLoadedListener refreshes it after.
		outer.refreshOptionsMenu();
		// In this fallback, only the item's own title and description are shown, and the other
		// fields are cleared.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.onTrackInfoReady();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
