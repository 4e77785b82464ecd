package com.mivorio.dev605364.app826250;

final class Audio358395$TrackInfoLoadedListener implements TrackInfoCallback {
    final Audio358395 this$0;
    final AudioItem val$a;

    Audio358395$TrackInfoLoadedListener(Audio358395 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio358395.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        // A null trackInfo still shows the dialog, with artist, album and genre blanked to empty
        // strings.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoGenre = trackInfo.genre;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
        }
        // The comment field is always cleared, whatever trackInfo holds.
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoSource = this.val$a.description;
        Audio358395.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio358395.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
