package com.mivorio.dev605364.app826250;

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
		Audio360125.access$5300(outer);
		outer.infoTitle = item.title;
		// A null result still shows dialog 2, with artist, album and year blanked so values from
		// an earlier track do not remain.
		if (info != null)
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoYear = info.year;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		Audio360125.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio360125.access$5500(outer);
		outer.showDialog(2);
	}
}
