/*
 * Bound to one audio item at construction; a fetched status is forwarded with that item to
 * showTrackInfo, and some failures keep the returned text.
 */
package com.mivorio.dev605364.app826250;

final class Audio359404$TrackInfoDownloadListener
implements MetadataFetchTask.DownloadListener
{

    final Audio359404 activity;
    final AudioItem item;

    Audio359404$TrackInfoDownloadListener(Audio359404 audio359404, AudioItem audioitem)
    {
        activity = audio359404;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamStatus downloadresult)
    {
        // The status is passed on as received.
        activity.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int value)
    {
        // Only codes -3 and -1 keep the returned text
        if (value != -3 && value != -1)
            return;
        // Any other code leaves the earlier lastBadHtml unchanged.
        activity.lastBadHtml = s;
    }
}
