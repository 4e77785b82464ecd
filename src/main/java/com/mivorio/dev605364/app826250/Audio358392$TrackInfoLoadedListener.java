/*
 * Turns a lookup result for one audio item into the activity's track info fields and then opens
 * dialog 2.
 */
package com.mivorio.dev605364.app826250;

final class Audio358392$TrackInfoLoadedListener
    implements TrackInfoListener
{

    Audio358392$TrackInfoLoadedListener(Audio358392 audio358392, AudioItem audioitem)
    {
        audio = audio358392;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dropped before dialog 2 opens with the new details.
        audio.removeDialog(3);
        // Runs before any field is written.
        Audio358392.clearTrackInfo(audio);
        // Title and description always come from the item, never from the lookup.
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of keeping earlier values.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio358392.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        // Runs after the views update and the flag, the reverse of the order in
        // Audio358392$ShowTrackInfoRunnable.
        Audio358392.refreshTrackInfoDialog(audio);
        audio.showDialog(2);
    }

    final Audio358392 audio;
    final AudioItem item;
}
