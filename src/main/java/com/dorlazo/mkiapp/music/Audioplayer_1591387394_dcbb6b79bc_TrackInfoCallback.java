/*
 * Sends one item's track info result to the activity's handleTrackInfo together with that item. An
 * error never reaches handleTrackInfo and at most updates the activity's trackInfoError, so no
 * dialog changes here.
 */
package com.dorlazo.mkiapp.music;

import com.dorlazo.mkiapp.music.TrackInfoFetcher.TrackInfoCallback;

final class Audioplayer_1591387394_dcbb6b79bc_TrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1591387394_dcbb6b79bc activity;
	
	final AudioItem item;

	Audioplayer_1591387394_dcbb6b79bc_TrackInfoCallback(Audioplayer_1591387394_dcbb6b79bc outer, AudioItem audioItem) {
		activity = outer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		activity.handleTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// the message is kept only for error codes -3 and -1
		if (errorCode == -3 || errorCode == -1)  {
			activity.trackInfoError = message;
		}
	}
}
