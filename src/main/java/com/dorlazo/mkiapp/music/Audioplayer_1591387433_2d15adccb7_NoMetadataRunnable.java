/*
 * Handles the case where no metadata arrives. It closes dialog 3 and cancels both fetchers, fills
 * the owner's info fields from the AudioItem alone with artist, album, year and comment empty,
 * then shows dialog 2.
 */
package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387433_2d15adccb7_NoMetadataRunnable implements Runnable {

	final Audioplayer_1591387433_2d15adccb7 owner;
	final AudioItem item;

	Audioplayer_1591387433_2d15adccb7_NoMetadataRunnable(Audioplayer_1591387433_2d15adccb7 outer, AudioItem audioItem) {
		this.owner = outer;
		this.item = audioItem;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoFetcher();
		owner.cancelMetadataLoader();
		owner.infoTitle = this.item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = this.item.description;
		owner.removeTrackInfoDialog();
		owner.infoAvailable = true;
		owner.showDialog(2);
	}

}
