/*
 * Receives fetched metadata for one AudioItem. It closes dialog 3, cancels both fetchers, copies
 * the item's title and description and the metadata fields into the owner, then opens dialog 2.
 */
package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387433_2d15adccb7_MetadataCallback implements MetadataCallback {

	final Audioplayer_1591387433_2d15adccb7 owner;
	final AudioItem item;

	Audioplayer_1591387433_2d15adccb7_MetadataCallback(Audioplayer_1591387433_2d15adccb7 outer, AudioItem audioItem) {
		this.owner = outer;
		this.item = audioItem;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.cancelTrackInfoFetcher();
		owner.infoTitle = this.item.title;
		// Null metadata still opens dialog 2, with artist, album and year left blank.
		if (metadata != null) {
			owner.infoArtist = metadata.artist;
			owner.infoAlbum = metadata.album;
			owner.infoYear = metadata.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = this.item.description;
		owner.removeTrackInfoDialog();
		owner.infoAvailable = true;
		owner.cancelMetadataLoader();
		owner.showDialog(2);
	}

}
