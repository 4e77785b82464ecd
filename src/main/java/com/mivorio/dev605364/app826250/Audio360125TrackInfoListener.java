package com.mivorio.dev605364.app826250;

/**
 * Fills outer's track-info fields from a TrackInfo result plus the item's title and description,
 * then shows dialog 2 after removing dialog 3.
 */
final class Audio360125TrackInfoListener implements TrackInfoListener
{
	final Audio360125 outer;
	final AudioItem item;

	Audio360125TrackInfoListener(Audio360125 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		Audio360125.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year rather than leaving earlier values.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio360125.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audio360125.clearPendingTrack(outer);
		outer.showDialog(2);
	}
}
