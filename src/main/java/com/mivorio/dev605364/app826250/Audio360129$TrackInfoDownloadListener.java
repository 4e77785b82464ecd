/*
 * Bound to one audio item; a fetched status goes with that item to onTrackInfoLoaded, and errors
 * -3 and -1 keep their text.
 */
package com.mivorio.dev605364.app826250;

final class Audio360129$TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio360129 activity;
    final AudioItem item;
    Audio360129$TrackInfoDownloadListener(Audio360129 audio360129, AudioItem audioitem)
    {
        activity = audio360129;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text as lastBadHtml; other errors are ignored.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    @Override
    public final void onResult(StreamStatus status)
    {
        // The status is passed on as received.
        activity.onTrackInfoLoaded(item, status);
    }
}
