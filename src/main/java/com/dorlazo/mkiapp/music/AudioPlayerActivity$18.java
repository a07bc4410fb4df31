package com.dorlazo.mkiapp.music;

final class AudioPlayerActivity$18 implements Runnable {
    final AudioPlayerActivity this$0;
    final AudioItem item;

    AudioPlayerActivity$18(final AudioPlayerActivity this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this.this$0);
        AudioPlayerActivity.access$5500(this.this$0);
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.item.description;
        AudioPlayerActivity.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
