/*
 * Opens dialog 2 for one audio item using only the item, after removing dialog 3.
 */
package com.mivorio.dev605364.app826250;

final class Audio360131$ShowTrackInfoRunnable
implements Runnable {
    final Audio360131 owner;
    final AudioItem item;

    Audio360131$ShowTrackInfoRunnable(Audio360131 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    /**
     * Fills the same owner fields as the track-info listener, but without any track info. Artist,
     * album, year and genre are always empty.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // access$5300 runs first, as in the track-info listener.
        Audio360131.access$5300(this.owner);
        // Unlike the track-info listener, this calls access$5500 before the info fields are
        // filled.
        Audio360131.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoGenre = "";
        this.owner.infoDescription = this.item.description;
        // access$5100 runs once all six info fields are set.
        Audio360131.access$5100(this.owner);
        // Set before showDialog, so it already holds when dialog 2 is requested.
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
