/*
 * Runnable for one audio item that closes dialog 3, calls the activity's track info fetcher and
 * metadata loader cancel methods, and sets the activity's fields from the item's title and track
 * number. Artist, album, genre and comment are blanked before dialog 2 is shown.
 */
package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387394_dcbb6b79bc_NoMetadataRunnable implements Runnable {
	final Audioplayer_1591387394_dcbb6b79bc activity;
	final AudioItem item;
	Audioplayer_1591387394_dcbb6b79bc_NoMetadataRunnable(Audioplayer_1591387394_dcbb6b79bc outer, AudioItem audioItem) {
		activity = outer;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelTrackInfoFetcher();
		activity.cancelMetadataLoader();
		activity.trackName = item.title;
		activity.artist = "";
		activity.album = "";
		activity.genre = "";
		activity.comment = "";
		activity.trackNumber = item.trackNumber;
		activity.removeTrackInfoDialog();
		activity.showInfo = true;
		activity.showDialog(2);
	}
}
