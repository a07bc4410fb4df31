package com.dorlazo.mkiapp.music;

final class AudioPlayerMetadataCallback implements MetadataCallback {
    final AudioPlayerActivity this$0;
    final AudioItem item;

    AudioPlayerMetadataCallback(final AudioPlayerActivity this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoFetcher();
        this.this$0.trackTitle = this.item.title;
        if (trackMetadata != null) {
            this.this$0.trackArtist = trackMetadata.artist;
            this.this$0.trackAlbum = trackMetadata.album;
            this.this$0.trackYear = trackMetadata.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.item.description;
        this.this$0.removeTrackInfoDialog();
        // Set only after every track field is filled and before dialog 2 is shown.
        this.this$0.trackInfoReady = true;
        this.this$0.cancelMetadataLoader();
        this.this$0.showDialog(2);
    }
}
