/*
 * Passes a fetched StreamStatus and its item to the owner's showTrackInfo, and keeps the input of
 * some failures.
 */
package com.mivorio.dev605364.app826250;

final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
	final Audio360065 owner;
	final AudioItem item;
    TrackInfoDownloadListener(Audio360065 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(StreamStatus status) {
		owner.showTrackInfo(item, status);
	}
	@Override
	public final void onError(String input, int errorCode) {
		// Only codes -3 and -1 store the input in lastBadHtml; any other code leaves it unchanged.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = input;
			break;
		}
	}
}
