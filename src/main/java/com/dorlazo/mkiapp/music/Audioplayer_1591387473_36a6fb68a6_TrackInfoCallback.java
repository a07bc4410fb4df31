/*
 * Ties one track-info lookup to one AudioItem. A result goes to the player's handleTrackInfo
 * together with that item. An error changes trackInfoError only for codes -3 and -1.
 */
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
        // The item comes from construction, so each lookup reports against the track it was
        // started for.
        player.handleTrackInfo(item, response);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only codes -3 and -1 record the message. Any other code leaves trackInfoError unchanged.
        if (errorCode == -3 || errorCode == -1)
            player.trackInfoError = message;
    }
}
