/*
 * Ties one metadata fetch to its audio item, so a status reaches Audio358392.showTrackInfo
 * together with the item captured at construction.
 */
package com.mivorio.dev605364.app826250;

final class Audio358392$TrackInfoDownloadListener
    implements MetadataFetchTask.DownloadListener
{

    Audio358392$TrackInfoDownloadListener(Audio358392 audio358392, AudioItem audioitem)
    {
        audio = audio358392;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamStatus status)
    {
        Audio358392.showTrackInfo(audio, item, status);
    }

    @Override
    public final void onSourceChanged(String s, int i)
    {
        // Only codes -1 and -3 record s as lastFailedHtml. Every other code is ignored.
        switch (i)
        {
            case -1: 
            case -3: 
                // A later -1 or -3 overwrites the earlier text.
                audio.lastFailedHtml = s;
                break;
        }
    }

    final Audio358392 audio;
    final AudioItem item;
}
