package com.mivorio.dev605364.app826250;

final class Audio358289$TrackInfoDownloadListener
    implements MetadataFetchTask.DownloadListener
{
    @Override
    public final void onResult(StreamStatus trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }
    @Override
    public final void onError(String html, int errorCode)
    {
        // Code -2 and every other code fall to an early return, so only -1 and -3 change the
        // owner's state.
        switch (errorCode) {
        case -2:
        default:
            return;
        case -1: 
        case -3: 
            owner.lastBadHtml = html;
            return;
        }
    }

    final Audio358289 owner;
    final AudioItem item;

    Audio358289$TrackInfoDownloadListener(Audio358289 audio, AudioItem audioItem)
    {
        super();
        owner = audio;
        item = audioItem;
    }
}
