package com.mivorio.dev605364.app826250;

final class Audio360125DownloadListener implements MetadataFetchTask.DownloadListener
{
	final Audio360125 outer;
	final AudioItem item;

	Audio360125DownloadListener(Audio360125 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamStatus trackInfo)
	{
		outer.postTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String errorHtml, int errorCode)
	{
		// Only codes -1 and -3 record errorHtml on outer. For -2 and any other code, lastBadHtml
		// is left unchanged.
		switch (errorCode)
		{
			case -1:
			case -3:
				outer.lastBadHtml = errorHtml;
				break;

			case -2:
			default:
				return;
		}
	}

}
