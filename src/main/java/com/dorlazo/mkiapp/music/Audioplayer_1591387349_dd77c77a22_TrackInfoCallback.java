/*
 * Receives the results of a track-info fetch for one AudioItem and passes each result to the
 * activity.
 */
package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387349_dd77c77a22_TrackInfoCallback implements TrackInfoFetcher.TrackInfoCallback {
    final Audioplayer_1591387349_dd77c77a22 activity;
    final AudioItem item;

    Audioplayer_1591387349_dd77c77a22_TrackInfoCallback(Audioplayer_1591387349_dd77c77a22 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // The item captured at construction is passed along with the result; the callback keeps no
        // other state.
        this.activity.handleTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int errorType) {
        // Only error types -3 and -1 record the message in trackInfoError; every other type is
        // ignored.
        switch (errorType) {
            case -3:
            case -1:
                this.activity.trackInfoError = message;
                return;
            default:
                return;
        }
    }
}
