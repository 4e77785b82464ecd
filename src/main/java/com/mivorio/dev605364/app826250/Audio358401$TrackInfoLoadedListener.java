/*
 * Once tags for one audio item arrive, writes the activity's track info fields and opens dialog 2.
 */
package com.mivorio.dev605364.app826250;

final class Audio358401$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio358401 activity;
    final AudioItem item;


    Audio358401$TrackInfoLoadedListener(final Audio358401 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    /**
     * Dialog 3 is removed before dialog 2 is shown with the new values. A null trackInfo blanks
     * artist, album and year instead of keeping earlier values. Title and description always come
     * from the item.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        // clearTrackInfo runs before any field is written.
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // Tag values are copied without checks.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whatever trackInfo holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        // updateTrackInfoState runs after the flag is true here, while
        // Audio358401$ShowTrackInfoRunnable runs it before the fields are filled.
        activity.updateTrackInfoState();
        activity.showDialog(2);
    }
}
