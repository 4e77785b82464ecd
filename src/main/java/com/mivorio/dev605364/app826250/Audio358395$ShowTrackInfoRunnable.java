/*
 * Fills the activity's track info fields for one audio item without any fetched tags, then opens
 * dialog 2.
 */
package com.mivorio.dev605364.app826250;

/**
 * Shows dialog 2 with only the item's title and source; artist, album, genre and comment are left
 * empty.
 */
final class Audio358395$ShowTrackInfoRunnable implements Runnable {
    final Audio358395 activity;
    final AudioItem item;

    Audio358395$ShowTrackInfoRunnable(Audio358395 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // access$5300 and access$5500 both run before the fields are filled;
        // Audio358395$TrackInfoLoadedListener calls access$5500 only after access$5100 and the
        // flag.
        Audio358395.access$5300(this.activity);
        Audio358395.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoSource = this.item.description;
        Audio358395.access$5100(this.activity);
        // Set before showDialog, so it already holds when dialog 2 is requested.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
