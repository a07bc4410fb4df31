package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387473_36a6fb68a6_NoMetadataRunnable implements Runnable
{
    final Audioplayer_1591387473_36a6fb68a6 player;
    final AudioItem item;

    Audioplayer_1591387473_36a6fb68a6_NoMetadataRunnable(Audioplayer_1591387473_36a6fb68a6 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.cancelTrackInfoFetcher();
        // Unlike the callback path, cancelMetadataLoader runs here before the track fields are
        // filled. All metadata except the title is empty.
        player.cancelMetadataLoader();
        player.trackUrl = item.path;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackTitle = item.title;
        player.removeTrackInfoDialog();
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
