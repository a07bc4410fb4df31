/*
 * Forwards track-info results for one AudioItem to the player's handleTrackInfo; on error it
 * stores the message in trackInfoError only for codes -3 and -1, and ignores every other code.
 */
package com.dorlazo.mkiapp.music;

final class TrackInfoCallbackAdapter implements TrackInfoFetcher.TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1591387761_c7c9bdfd55 owner;

    TrackInfoCallbackAdapter(Audioplayer_1591387761_c7c9bdfd55 player,AudioItem ai) {
        owner = player;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.handleTrackInfo(item,trackInfo);
    }

    @Override
    public final void onError(String message,int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.trackInfoError = message;
        }
    }
}
