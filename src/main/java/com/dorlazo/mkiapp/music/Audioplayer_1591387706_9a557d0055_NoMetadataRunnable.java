/*
 * Shows dialog 2 for an item whose metadata could not be read. It stops both loaders, keeps only
 * the item's title and path, and blanks every other field.
 */
package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387706_9a557d0055_NoMetadataRunnable implements Runnable {
    final Audioplayer_1591387706_9a557d0055 outer;
    final AudioItem item;

    Audioplayer_1591387706_9a557d0055_NoMetadataRunnable(Audioplayer_1591387706_9a557d0055 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog, dialog 2 shows the metadata.
        outer.removeDialog(3);
        outer.cancelTrackInfoFetcher();
        // The metadata loader is cancelled here before the fields are filled, while the metadata
        // callback does this only after setting metadataReady.
        outer.cancelMetadataLoader();

        outer.metadataTitle = item.title;
        // Blanking these keeps values from a previously shown item out of dialog 2.
        outer.metadataArtist = "";
        outer.metadataAlbum = "";
        outer.metadataGenre = "";

        outer.metadataComment = "";
        outer.metadataPath = item.path;
        outer.removeTrackInfoDialog();

        outer.metadataReady = true;

        outer.showDialog(2);
    }
}
