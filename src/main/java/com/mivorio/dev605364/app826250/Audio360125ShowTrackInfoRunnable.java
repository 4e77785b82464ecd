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

	/**
	 * Shows dialog 2 from the item's title and description alone, with every other info field
	 * cleared and no track lookup.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio360125.access$5300(outer);
		Audio360125.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		Audio360125.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
