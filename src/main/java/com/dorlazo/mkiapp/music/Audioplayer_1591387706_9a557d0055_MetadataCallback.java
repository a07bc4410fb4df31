/*
 * Receives metadata for one audio item and copies it into the outer object's metadata fields. It
 * then closes the pending dialogs, stops the track-info fetcher and metadata loader, and shows
 * dialog 2.
 */
package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387706_9a557d0055_MetadataCallback implements MetadataCallback {
    final Audioplayer_1591387706_9a557d0055 outer;
    final AudioItem item;

     Audioplayer_1591387706_9a557d0055_MetadataCallback(Audioplayer_1591387706_9a557d0055 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is the progress dialog, dialog 2 shows the metadata.
        outer.removeDialog(3);
        outer.cancelTrackInfoFetcher();

        outer.metadataTitle = item.title;

        // A null result still opens dialog 2, with empty artist, album and genre.
        if (trackMetadata != null) {
            outer.metadataArtist = trackMetadata.artist;
            outer.metadataAlbum = trackMetadata.album;
            outer.metadataGenre = trackMetadata.genre;
        } else {
            outer.metadataArtist = "";
            outer.metadataAlbum = "";
            outer.metadataGenre = "";
        }

        outer.metadataComment = "";
        outer.metadataPath = item.path;

        outer.removeTrackInfoDialog();

        // Set only after every metadata field above has been filled, just before dialog 2 is
        // shown.
        outer.metadataReady = true;

        outer.cancelMetadataLoader();

        outer.showDialog(2);
    }
}
