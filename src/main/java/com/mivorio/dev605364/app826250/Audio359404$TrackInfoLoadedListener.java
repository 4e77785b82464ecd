/*
 * Writes the activity's track info fields from loaded tags for one audio item and then opens
 * dialog 2.
 */
package com.mivorio.dev605364.app826250;

final class Audio359404$TrackInfoLoadedListener
implements TrackInfoListener
{

    final Audio359404 activity;
    final AudioItem item;

    Audio359404$TrackInfoLoadedListener(Audio359404 audio359404, AudioItem audioitem)
    {
        activity = audio359404;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before dialog 2 opens.
        activity.removeDialog(3);
        // Runs before any field is written.
        Audio359404.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year as empty strings.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is always cleared, whatever the tags hold.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio359404.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // Runs after the flag is set, while Audio359404$ShowTrackInfoRunnable calls it before
        // filling the fields.
        Audio359404.clearPendingItem(activity);
        activity.showDialog(2);
    }
}
