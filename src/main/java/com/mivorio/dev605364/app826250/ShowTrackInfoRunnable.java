/*
 * Clears dialog 3 and the owner's previous track-info state, fills the title and description from
 * the item with artist, album, year and shoutcast left blank, then shows dialog 2.
 */
package com.mivorio.dev605364.app826250;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio360065 owner;
    final AudioItem item;
    ShowTrackInfoRunnable(Audio360065 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        // Old dialogs and the cursor are cleared before the fields are rewritten.
        owner.removeDialog(3);
        owner.closeCurrentTrackInfoCursor();
        owner.removeTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateLongTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
