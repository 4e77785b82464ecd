/*
 * Once tags for one audio item are loaded, writes the owner's info fields and opens dialog 2,
 * taking artist, album and year from the tags.
 */
package com.mivorio.dev605364.app826250;

final class Audio360131$TrackInfoLoadedListener
implements TrackInfoListener {
    final Audio360131 owner;
    final AudioItem item;

    Audio360131$TrackInfoLoadedListener(Audio360131 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    /**
     * Closes dialog 3 before showing dialog 2.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // access$5300 runs before any field is written.
        Audio360131.access$5300(this.owner);
        // Title and description always come from the item, not from trackInfo.
        this.owner.infoTitle = this.item.title;
        // A null trackInfo gives empty strings, so these fields are never left null by this path.
        if (trackInfo != null) {
            // Tag values are copied without checks.
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        // Genre is always cleared here.
        this.owner.infoGenre = "";
        this.owner.infoDescription = this.item.description;
        // access$5100 runs once all six info fields are set.
        Audio360131.access$5100(this.owner);
        // Set before showDialog so the flag is already true when dialog 2 is built.
        this.owner.trackInfoShown = true;
        // access$5500 runs after the flag here, while Audio360131$ShowTrackInfoRunnable calls it
        // before filling the fields.
        Audio360131.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
