package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387394_dcbb6b79bc_MetadataCallback implements MetadataCallback {
	final Audioplayer_1591387394_dcbb6b79bc activity;
	
	final AudioItem item;
	Audioplayer_1591387394_dcbb6b79bc_MetadataCallback(Audioplayer_1591387394_dcbb6b79bc outer, AudioItem audioItem) {
		activity = outer;
		item = audioItem;
	}

	/**
	 * Closes dialog 3 before filling fields and showing dialog 2. A null metadata blanks artist,
	 * album and genre so no previous track's values remain.
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.cancelTrackInfoFetcher();
		activity.trackName = item.title;
		if (metadata != null) {
			activity.artist = metadata.artist;
			activity.album = metadata.album;
			activity.genre = metadata.genre;
		}
		else {
			activity.artist = "";
			activity.album = "";
			activity.genre = "";
		}
		activity.comment = "";
		activity.trackNumber = item.trackNumber;
		activity.removeTrackInfoDialog();
		activity.showInfo = true;
		activity.cancelMetadataLoader();
		activity.showDialog(2);
	}
}
