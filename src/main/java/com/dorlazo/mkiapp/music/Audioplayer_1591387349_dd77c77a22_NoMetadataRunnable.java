package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387349_dd77c77a22_NoMetadataRunnable implements Runnable {
    final Audioplayer_1591387349_dd77c77a22 this$0;
    final AudioItem val$item;

    Audioplayer_1591387349_dd77c77a22_NoMetadataRunnable(Audioplayer_1591387349_dd77c77a22 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as the track-info callback without any track info: artist, album, genre and
        // comment are empty, and title and path come from the item.
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoFetcher();
        this.this$0.cancelMetadataLoader();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        this.this$0.removeTrackInfoDialog();
        // The flag is set before showDialog(2).
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
