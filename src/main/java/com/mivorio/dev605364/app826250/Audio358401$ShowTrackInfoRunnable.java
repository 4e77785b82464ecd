/*
 * Opens dialog 2 for one audio item when there is no track info, building the fields from the item
 * alone.
 */
package com.mivorio.dev605364.app826250;

final class Audio358401$ShowTrackInfoRunnable implements Runnable {
    final Audio358401 activity;
    final AudioItem item;


    Audio358401$ShowTrackInfoRunnable(final Audio358401 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    /**
     * Shows the same blank artist, album and year as a null track info. Here, though,
     * updateTrackInfoState runs before the fields are filled and before showingTrackInfo is set.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        // clearTrackInfo runs before any field is written.
        activity.clearTrackInfo();
        activity.updateTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // refreshTrackInfo runs only after all six fields are set.
        activity.refreshTrackInfo();
        // Set before showDialog, so it already holds when dialog 2 is requested.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
