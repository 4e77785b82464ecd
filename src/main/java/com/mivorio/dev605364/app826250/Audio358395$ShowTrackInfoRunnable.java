package com.mivorio.dev605364.app826250;

/**
 * Shows dialog 2 with only the item's title and source; artist, album, genre and comment are left
 * empty.
 */
final class Audio358395$ShowTrackInfoRunnable implements Runnable {
    final Audio358395 this$0;
    final AudioItem val$a;

    Audio358395$ShowTrackInfoRunnable(Audio358395 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio358395.access$5300(this.this$0);
        Audio358395.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoSource = this.val$a.description;
        Audio358395.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
