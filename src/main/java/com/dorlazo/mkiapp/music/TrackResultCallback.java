/*
 * Forwards track info lookup results to the activity: a result goes to handleTrackInfo together
 * with the audio item it was requested for.
 */
package com.dorlazo.mkiapp.music;

final class TrackResultCallback implements TrackInfoFetcher.TrackInfoCallback
{
    final Audioplayer_1591387243_786ec4f3d9 activity;
    final AudioItem audioItem;

    TrackResultCallback(Audioplayer_1591387243_786ec4f3d9 activity, AudioItem audioItem)
    {
        super();

        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        this.activity.handleTrackInfo(this.audioItem, result);
    }

    /**
     * Errors with any other code are dropped, leaving trackInfoError as it was; nothing is shown
     * from here.
     */
    @Override
    public final void onError(String message, int code)
    {
        // only codes -3 and -1 keep the message
        if ((code == -3) || (code == -1))
            this.activity.trackInfoError = message;
    }
}
