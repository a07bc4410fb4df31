/*
 * Forwards the result of a track-info fetch for one audio item to the player activity, keeping the
 * error message only for two specific error codes.
 */
package com.dorlazo.mkiapp.music;

final class AudioPlayerTrackInfoCallback implements TrackInfoFetcher.TrackInfoCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioPlayerTrackInfoCallback(final AudioPlayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.handleTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only these error codes keep their message
        if (errorCode != -1 && errorCode != -3) {
            return;
        }
        // The message is written straight to the activity's field; any other code returns early
        // and leaves the previous value in place.
        this.activity.trackInfoError = errorMessage;
    }
}
