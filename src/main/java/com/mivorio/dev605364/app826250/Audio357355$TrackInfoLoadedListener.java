/*
 * Writes the activity's track info fields for one audio item once its tags arrive, then opens
 * dialog 2, mixing fetched artist, album and year with the item's title and description.
 */
package com.mivorio.dev605364.app826250;

final class Audio357355$TrackInfoLoadedListener implements TrackInfoListener {
   final AudioItem item;
   final Audio357355 activity;

   Audio357355$TrackInfoLoadedListener(Audio357355 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Runs when track info arrives. Dialog 3 is dropped before dialog 2 is shown. A null result
    * leaves artist, album and year blank.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      // resetTrackInfo runs before any field is written.
      Audio357355.resetTrackInfo(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      if(info != null) {
         // Tag values are copied without checks.
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The shoutcast field is always cleared here.
      this.activity.trackInfoShoutcast = "";
      // Title and description always come from the item, not from the fetched info.
      this.activity.trackInfoDescription = this.item.description;
      // prepareTrackInfoDialog runs after updateTrackInfo and after the flag is set, the reverse
      // of the order in Audio357355$ShowTrackInfoRunnable.
      Audio357355.updateTrackInfo(this.activity);
      this.activity.showingTrackInfo = true;
      Audio357355.prepareTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
   }
}
