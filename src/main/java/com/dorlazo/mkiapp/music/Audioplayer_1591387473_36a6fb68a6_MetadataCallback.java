package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387473_36a6fb68a6_MetadataCallback implements MetadataCallback
{
    final Audioplayer_1591387473_36a6fb68a6 player;
    final AudioItem item;

    Audioplayer_1591387473_36a6fb68a6_MetadataCallback(Audioplayer_1591387473_36a6fb68a6 player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Dialog 3 is removed first. Dialog 2 is shown only after trackInfoReady is set and
        // cancelMetadataLoader has run.
        player.removeDialog(3);
        player.cancelTrackInfoFetcher();
        player.trackUrl = item.path;
        // A null metadata still produces a ready track, with empty artist, album and genre
        // instead of nulls.
        if (metadata != null)
        {
            player.trackArtist = metadata.artist;
            player.trackAlbum = metadata.album;
            player.trackGenre = metadata.genre;
        }
        else
        {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }
        player.trackComment = "";
        player.trackTitle = item.title;
        player.removeTrackInfoDialog();
        player.trackInfoReady = true;
        player.cancelMetadataLoader();
        player.showDialog(2);
    }
}
