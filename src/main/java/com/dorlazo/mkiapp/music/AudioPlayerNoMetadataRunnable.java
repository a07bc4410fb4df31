package com.dorlazo.mkiapp.music;

final class AudioPlayerNoMetadataRunnable implements Runnable {
    final AudioPlayerActivity this$0;
    final AudioItem item;

    AudioPlayerNoMetadataRunnable(final AudioPlayerActivity this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoFetcher();
        this.this$0.cancelMetadataLoader();
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.item.description;
        this.this$0.removeTrackInfoDialog();
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
