package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387349_dd77c77a22_MetadataCallback implements MetadataCallback {
    final Audioplayer_1591387349_dd77c77a22 activity;
    final AudioItem item;

    Audioplayer_1591387349_dd77c77a22_MetadataCallback(Audioplayer_1591387349_dd77c77a22 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoFetcher();
        this.activity.infoTitle = this.item.title;
        // A null trackInfo gives empty strings, so the info fields are never left null.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment is always cleared, whatever trackInfo holds.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.removeTrackInfoDialog();
        // The flag is set before showDialog(2).
        this.activity.showingTrackInfo = true;
        this.activity.cancelMetadataLoader();
        this.activity.showDialog(2);
    }
}
