/*
 * Passes TrackInfoFetcher results for one AudioItem to the owner: track info goes to
 * handleTrackInfo, and error messages are stored in trackInfoError.
 */
package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387433_2d15adccb7_TrackInfoCallback implements TrackInfoFetcher.TrackInfoCallback {

	final Audioplayer_1591387433_2d15adccb7 owner;
	final AudioItem item;

	Audioplayer_1591387433_2d15adccb7_TrackInfoCallback(Audioplayer_1591387433_2d15adccb7 outer, AudioItem audioItem) {
		this.owner = outer;
		this.item = audioItem;
	}

	@Override
	public void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 are stored; other codes are dropped without touching the owner.
		if (errorCode == -3 || errorCode == -1) {
			owner.trackInfoError = errorMessage;
		}
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.handleTrackInfo(item, trackInfo);
	}

}
