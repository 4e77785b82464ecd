/*
 * Fills the owning Audio358293's track-info fields from the AudioItem alone: title and description
 * come from the item, while artist, album, year and shoutcast are set to empty strings. It then
 * calls updateTrackInfoViews, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev605364.app826250;

final class Audio358293$ShowTrackInfoRunnable
    implements Runnable
{
    @Override
    public final void run()
    {
        // Dialog 3 is removed first. State is reset and views cleared before the new values are
        // written, so nothing from an earlier track is left over.
        owner.removeDialog(3);
        Audio358293.resetTrackInfoState(owner);
        Audio358293.clearTrackInfoViews(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio358293.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio358293 owner;
    final AudioItem item;

    Audio358293$ShowTrackInfoRunnable(Audio358293 audio, AudioItem audioItem)
    {
        super();
        owner = audio;
        item = audioItem;
    }
}
