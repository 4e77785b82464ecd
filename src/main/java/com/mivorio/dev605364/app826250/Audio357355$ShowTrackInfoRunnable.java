/*
 * Opens dialog 2 for one audio item when no metadata is available, after removing dialog 3.
 */
package com.mivorio.dev605364.app826250;

final class Audio357355$ShowTrackInfoRunnable implements Runnable {
   final AudioItem item;
   final Audio357355 activity;

   Audio357355$ShowTrackInfoRunnable(Audio357355 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Shows the track info dialog using only the item's title and description, with every fetched
    * field blank.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio357355.resetTrackInfo(this.activity);
      // Here prepareTrackInfoDialog runs before the fields are set, while
      // Audio357355$TrackInfoLoadedListener calls it after updateTrackInfo.
      Audio357355.prepareTrackInfoDialog(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio357355.updateTrackInfo(this.activity);
      // Set before showDialog, so it is already true while dialog 2 is requested.
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
