/*
 * Writes the activity's track info fields from loaded tags for one audio item and opens dialog 2.
 */
package com.mivorio.dev605364.app826250;

final class Audio359410$TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio359410 outer;
	final AudioItem item;

	Audio359410$TrackInfoLoadedListener(Audio359410 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The pending dialog is removed and the track-info request cancelled before the fields are
		// filled.
		outer.removeDialog(3);
		outer.cancelTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year as empty strings.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast is always cleared, and the description always comes from the item.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Runs once all six fields are set.
		outer.onTrackInfoReady();
		// The flag is set before the menu refresh so the menu reflects it. The dialog opens last,
		// after every field is set.
		outer.showingTrackInfo = true;
		outer.refreshOptionsMenu();
		outer.showDialog(2);
	}
}
