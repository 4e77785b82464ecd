/*
 * Ties one metadata fetch to the audio item it was started for, so a result reaches
 * showTrackInfoDialog together with that item.
 */
package com.mivorio.dev605364.app826250;

/**
 * Receives the result of a metadata fetch for one audio item and forwards it to the activity.
 */
final class Audio357355$TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
   final AudioItem item;
   final Audio357355 activity;

   Audio357355$TrackInfoDownloadListener(Audio357355 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(StreamStatus info) {
      // The status is passed on as received.
      this.activity.showTrackInfoDialog(this.item, info);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 record the returned HTML. Any other failure code is ignored.
      if(code == -3) {
         // A later -3 or -1 overwrites this text; nothing here clears it.
         this.activity.lastBadHtml = html;
      } else if(code == -1) {
         this.activity.lastBadHtml = html;
      }

   }
}
