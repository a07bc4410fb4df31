package com.dorlazo.mkiapp.music;

/**
 * Fallback that shows dialog 2 with only the item's title and track number, every other field
 * blanked.
 */
final class Audioplayer_1591387394_dcbb6b79bc_NoMetadataRunnable implements Runnable {
	final Audioplayer_1591387394_dcbb6b79bc this$0;
	final AudioItem item;
	Audioplayer_1591387394_dcbb6b79bc_NoMetadataRunnable(Audioplayer_1591387394_dcbb6b79bc finalOuter, AudioItem audioItem) {
		this$0 = finalOuter;
		item = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.cancelTrackInfoFetcher();
		this$0.cancelMetadataLoader();
		this$0.trackName = item.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.genre = "";
		this$0.comment = "";
		this$0.trackNumber = item.trackNumber;
		this$0.removeTrackInfoDialog();
		this$0.showInfo = true;
		this$0.showDialog(2);
	}
}
