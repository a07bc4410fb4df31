package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387349_dd77c77a22_MetadataCallback implements MetadataCallback {
    final Audioplayer_1591387349_dd77c77a22 this$0;
    final AudioItem val$item;

    Audioplayer_1591387349_dd77c77a22_MetadataCallback(Audioplayer_1591387349_dd77c77a22 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoFetcher();
        this.this$0.infoTitle = this.val$item.title;
        // A null trackInfo gives empty strings, so the info fields are never left null.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment is always cleared, whatever trackInfo holds.
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        this.this$0.removeTrackInfoDialog();
        // The flag is set before showDialog(2).
        this.this$0.showingTrackInfo = true;
        this.this$0.cancelMetadataLoader();
        this.this$0.showDialog(2);
    }
}
