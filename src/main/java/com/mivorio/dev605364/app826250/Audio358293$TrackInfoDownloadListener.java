/*
 * MetadataFetchTask listener bound to one Audio358293 and AudioItem: a result is handed on to
 * owner.showTrackInfo with the same item, and on error codes -1 or -3 the returned html is kept in
 * owner.lastFailedHtml.
 */
package com.mivorio.dev605364.app826250;

final class Audio358293$TrackInfoDownloadListener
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
            owner.lastFailedHtml = html;
            return;
        }
    }

    final Audio358293 owner;
    final AudioItem item;

    Audio358293$TrackInfoDownloadListener(Audio358293 audio, AudioItem audioItem)
    {
        super();
        owner = audio;
        item = audioItem;
    }
}
