/*
 * Opens dialog 2 for one audio item from the item alone, once dialog 3 is removed.
 */
package com.mivorio.dev605364.app826250;

final class Audio358392$ShowTrackInfoRunnable
    implements Runnable
{

    Audio358392$ShowTrackInfoRunnable(Audio358392 audio358392, AudioItem audioitem)
    {
        audio = audio358392;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the fallback with no metadata: only the item's title and description are shown,
        // and every other field is blanked.
        audio.removeDialog(3);
        Audio358392.clearTrackInfo(audio);
        // Called before the fields are filled here; Audio358392$TrackInfoLoadedListener calls it
        // only after updateTrackInfoViews and the flag.
        Audio358392.refreshTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio358392.updateTrackInfoViews(audio);
        // Set before showDialog, so it already holds when dialog 2 is requested.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio358392 audio;
    final AudioItem item;
}
