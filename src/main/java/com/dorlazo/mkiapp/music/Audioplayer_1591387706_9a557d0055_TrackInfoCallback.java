/*
 * Passes the track-info lookup result for one audio item to the outer object. For two error codes,
 * it stores the error message in the outer object's trackInfoError field.
 */
package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387706_9a557d0055_TrackInfoCallback implements TrackInfoFetcher.TrackInfoCallback {
    final Audioplayer_1591387706_9a557d0055 outer;
    final AudioItem item;

    Audioplayer_1591387706_9a557d0055_TrackInfoCallback(Audioplayer_1591387706_9a557d0055 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Passes along the item this callback was built with, together with the result.
        outer.handleTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 record the message. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.trackInfoError = errorMessage;
        }
    }
}
