package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387394_dcbb6b79bc_MetadataCallback implements MetadataCallback {
	final Audioplayer_1591387394_dcbb6b79bc this$0;
	
	final AudioItem item;
	Audioplayer_1591387394_dcbb6b79bc_MetadataCallback(Audioplayer_1591387394_dcbb6b79bc finalOuter, AudioItem audioItem) {
		this$0 = finalOuter;
		item = audioItem;
	}

	/**
	 * Closes dialog 3 before filling fields and showing dialog 2. A null trackInfo blanks artist,
	 * album and genre so no previous track's values remain.
	 */
	@Override
	public final void onMetadata(TrackMetadata trackInfo) {
		this$0.removeDialog(3);
		this$0.cancelTrackInfoFetcher();
		this$0.trackName = item.title;
		if (trackInfo != null) {
			this$0.artist = trackInfo.artist;
			this$0.album = trackInfo.album;
			this$0.genre = trackInfo.genre;
		}
		else {
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}
		this$0.comment = "";
		this$0.trackNumber = item.trackNumber;
		this$0.removeTrackInfoDialog();
		this$0.showInfo = true;
		this$0.cancelMetadataLoader();
		this$0.showDialog(2);
	}
}
