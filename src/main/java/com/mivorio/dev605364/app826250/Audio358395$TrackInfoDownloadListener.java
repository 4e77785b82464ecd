/*
 * Forwards a selected download result for one audio item to the activity through access$3300, and
 * keeps the reported path for reasons -3 and -1.
 */
package com.mivorio.dev605364.app826250;

/**
 * Listener bound to one AudioItem; a selected file is handed back together with that item.
 */
final class Audio358395$TrackInfoDownloadListener implements Downloader.ResultListener {
    final Audio358395 activity;
    final AudioItem item;

    Audio358395$TrackInfoDownloadListener(Audio358395 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onFileSelected(DownloadResult downloadResult) {
        // The item passed on is the one captured at construction, and a later -3 or -1 report
        // overwrites any earlier path.
        Audio358395.access$3300(this.activity, this.item, downloadResult);
    }

    @Override
    public final void onPathReported(String filePath, int reason) {
        // Only reasons -3 and -1 record the reported path.
        if (reason != -3 &&
                reason != -1) {
            return;
        }
        // Any other reason leaves lastReportedPath at its previous value.
        activity.lastReportedPath = filePath;
    }
}
