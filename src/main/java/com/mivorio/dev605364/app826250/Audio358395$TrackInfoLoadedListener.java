/*
 * Fills the activity's track info fields for one audio item from loaded tags and opens dialog 2;
 * title and source always come from the item.
 */
package com.mivorio.dev605364.app826250;

final class Audio358395$TrackInfoLoadedListener implements TrackInfoCallback {
    final Audio358395 activity;
    final AudioItem item;

    Audio358395$TrackInfoLoadedListener(Audio358395 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        // access$5300 runs before any field is written.
        Audio358395.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still shows the dialog, with artist, album and genre blanked to empty
        // strings.
        if (trackInfo != null) {
            // Tag values are copied without checks.
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoGenre = trackInfo.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }
        // The comment field is always cleared, whatever trackInfo holds.
        this.activity.trackInfoComment = "";
        this.activity.trackInfoSource = this.item.description;
        // access$5100 runs once all six fields are set.
        Audio358395.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        // access$5500 runs after the flag here, while Audio358395$ShowTrackInfoRunnable calls it
        // before filling the fields.
        Audio358395.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
