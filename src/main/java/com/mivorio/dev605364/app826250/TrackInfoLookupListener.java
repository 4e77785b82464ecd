/*
 * Fills the owner's track-info fields from a TrackInfo lookup result plus the item's title and
 * description, then shows dialog 2.
 */
package com.mivorio.dev605364.app826250;

final class TrackInfoLookupListener implements TrackInfoListener {
    final Audio360065 owner;
    final AudioItem item;
    TrackInfoLookupListener(Audio360065 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.closeCurrentTrackInfoCursor();
        owner.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, giving the same fields as
        // ShowTrackInfoRunnable.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateLongTrackInfo();
        owner.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, the previous track-info dialog is removed here after the
        // fields are set, just before showDialog(2).
        owner.removeTrackInfoDialog();
        owner.showDialog(2);
    }
}
