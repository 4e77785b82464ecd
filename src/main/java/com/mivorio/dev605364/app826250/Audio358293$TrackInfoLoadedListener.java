/*
 * TrackInfoListener that removes dialog 3, resets the owner's track-info state and refills it:
 * title and description come from the AudioItem, artist, album and year from the TrackInfo, and
 * shoutcast is blanked. It then calls updateTrackInfoViews, sets showingTrackInfo, calls
 * clearTrackInfoViews and shows dialog 2.
 */
package com.mivorio.dev605364.app826250;

final class Audio358293$TrackInfoLoadedListener
    implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio358293.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still leads to the dialog being shown, with empty artist, album and
        // year instead of missing values.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio358293.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio358293.clearTrackInfoViews(owner);
        owner.showDialog(2);
    }

    final Audio358293 owner;
    final AudioItem item;

    Audio358293$TrackInfoLoadedListener(Audio358293 audio, AudioItem audioItem)
    {
        super();
        owner = audio;
        item = audioItem;
    }
}
