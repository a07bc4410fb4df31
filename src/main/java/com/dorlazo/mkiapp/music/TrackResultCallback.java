package com.dorlazo.mkiapp.music;

/**
 * Passes one audio item's lookup result and messages back to the activity.
 */
final class TrackResultCallback implements TrackLookup.PlayerCallback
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
    public final void onResult(TrackLookupResult result)
    {
        this.activity.handleTrackLookupResult(this.audioItem, result);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // only codes -3 and -1 keep the message
        if ((code == -3) || (code == -1))
            this.activity.lookupMessage = message;
    }
}
