/*
 * Runnable that fills the activity's track-info fields for one item without any fetched data,
 * leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev605364.app826250;

final class TrackInfoFallbackTask implements Runnable {
    final Audio360129 activity;
    final AudioItem item;
    TrackInfoFallbackTask(Audio360129 audio360129, AudioItem audioitem)
    {
        activity = audio360129;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's own title and description.
     */
    @Override
    public final void run()
    {
        // It removes dialog 3 and clears the pending item and info task before showing dialog 2.
        activity.removeDialog(3);
        activity.clearInfoTask();
        activity.clearPendingItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
