/*
 * Bound to one audio item; a fetched status goes to showTrackInfo together with that item.
 */
package com.mivorio.dev605364.app826250;

final class Audio359410$TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener
{
	final Audio359410 outer;
	final AudioItem item;

	Audio359410$TrackInfoDownloadListener(Audio359410 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamStatus trackInfo)
	{
		// The status is passed on as received.
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String text, int code)
	{
		// Only codes -1 and -3 keep the returned text. Every other code is ignored.
		switch (code)
		{
			case -1:
			case -3:
				// A later -1 or -3 overwrites the earlier text.
				outer.lastBadHtml = text;
				break;
			case -2:
			default:
				break;
		}
	}
}
