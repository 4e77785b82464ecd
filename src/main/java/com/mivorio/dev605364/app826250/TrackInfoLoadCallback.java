/*
 * Listener that receives a track-info lookup result for one item, removes dialog 3 and shows
 * dialog 2 with the values.
 */
package com.mivorio.dev605364.app826250;

final class TrackInfoLoadCallback implements TrackInfoListener {
    final Audio360129 activity;
    final AudioItem item;
    TrackInfoLoadCallback(Audio360129 audio360129, AudioItem audioitem)
    {
        activity = audio360129;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.clearInfoTask();
        activity.trackInfoTitle = item.title;
        // Title and description always come from the item; artist, album and year come from the
        // info, or are blank when it is null.
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearPendingItem();
        activity.showDialog(2);
    }
}
