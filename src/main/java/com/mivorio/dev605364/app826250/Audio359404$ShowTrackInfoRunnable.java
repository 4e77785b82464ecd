/*
 * Opens dialog 2 for one audio item from the item alone, blanking artist, album, year and
 * shoutcast after dialog 3 is removed.
 */
package com.mivorio.dev605364.app826250;

final class Audio359404$ShowTrackInfoRunnable
implements Runnable
{

    final Audio359404 activity;
    final AudioItem item;

    Audio359404$ShowTrackInfoRunnable(Audio359404 audio359404, AudioItem audioitem)
    {
        activity = audio359404;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio359404.clearTrackInfoTask(activity);
        // Both clear steps run before the fields are written; Audio359404$TrackInfoLoadedListener
        // calls clearPendingItem only after the flag is set.
        Audio359404.clearPendingItem(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio359404.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
