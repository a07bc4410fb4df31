/*
 * Fills the audio player screen's track fields from fetched metadata, then opens dialog 2. A null
 * metadata gives an empty artist, album and year, so no earlier track's values remain. The title
 * and description always come from the item.
 */
package com.dorlazo.mkiapp.music;

final class AudioPlayerMetadataCallback implements MetadataCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioPlayerMetadataCallback(final AudioPlayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoFetcher();
        this.activity.trackTitle = this.item.title;
        if (trackMetadata != null) {
            this.activity.trackArtist = trackMetadata.artist;
            this.activity.trackAlbum = trackMetadata.album;
            this.activity.trackYear = trackMetadata.year;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.removeTrackInfoDialog();
        // Set only after every track field is filled and before dialog 2 is shown.
        this.activity.trackInfoReady = true;
        // On this path the metadata loader is cancelled only after the fields are filled and the
        // flag is set.
        this.activity.cancelMetadataLoader();
        this.activity.showDialog(2);
    }
}
