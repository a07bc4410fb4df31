package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387473_36a6fb68a6_TrackInfoCallback implements TrackInfoFetcher.TrackInfoCallback
{
    final Audioplayer_1591387473_36a6fb68a6 player;
    final AudioItem item;

    Audioplayer_1591387473_36a6fb68a6_TrackInfoCallback(Audioplayer_1591387473_36a6fb68a6 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo response)
    {
        player.handleTrackInfo(item, response);
    }

    @Override
    public final void onError(String tag, int result)
    {
        // Only results -3 and -1 record the tag. Any other result leaves lastFailedTag unchanged.
        if (result == -3 || result == -1)
            player.lastFailedTag = tag;
    }
}
