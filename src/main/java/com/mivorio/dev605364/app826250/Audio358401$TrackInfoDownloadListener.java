/*
 * Bound to one audio item at construction; a fetched status is forwarded together with that item
 * to showTrackInfo.
 */
package com.mivorio.dev605364.app826250;

/**
 * Passes downloaded track info to the activity. Only failure codes -3 and -1 keep the returned
 * html in lastBadHtml; other codes are ignored.
 */
final class Audio358401$TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio358401 activity;
    final AudioItem item;


    Audio358401$TrackInfoDownloadListener(final Audio358401 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onResult(final StreamStatus trackInfo) {
        // The status is passed on as received.
        activity.showTrackInfo(item, trackInfo);
    }


    @Override
    public final void onError(final String html, final int errorCode) {
        switch (errorCode) {
        case -3:
        case -1:
            // A later -3 or -1 overwrites the earlier html; nothing here clears it.
            activity.lastBadHtml = html;
            break;
        }
    }
}
