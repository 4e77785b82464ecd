/*
 * Relays a metadata fetch for one audio item to its owner: ready metadata goes to access$3300 with
 * the bound item, and failures -3 and -1 record the media path.
 */
package com.mivorio.dev605364.app826250;

/**
 * Listener bound to one AudioItem of its owner.
 */
final class Audio360131$TrackInfoDownloadListener
implements MetadataFetchTask.DownloadListener {
    /**
     * Owner and item are fixed at construction.
     */
    final Audio360131 owner;
    final AudioItem item;

    Audio360131$TrackInfoDownloadListener(Audio360131 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadStatus(String mediaPath, int errorCode) {
        // Only codes -3 and -1 record the failing media path on the owner; every other code is
        // ignored.
        switch (errorCode) {
            case -3: 
            case -1: {
                // A later -3 or -1 overwrites errorMediaPath; nothing here clears it.
                this.owner.errorMediaPath = mediaPath;
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public final void onMetadataReady(StreamStatus status) {
        // Forwards the metadata together with the item this listener was created for.
        Audio360131.access$3300(this.owner, this.item, status);
    }
}
