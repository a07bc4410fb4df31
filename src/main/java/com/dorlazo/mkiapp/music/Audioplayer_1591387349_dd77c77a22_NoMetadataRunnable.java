/*
 * Shows the track-info dialog for an AudioItem when no metadata is available. The title and path
 * come from the item, and every other info field is set to an empty string.
 */
package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387349_dd77c77a22_NoMetadataRunnable implements Runnable {
    final Audioplayer_1591387349_dd77c77a22 activity;
    final AudioItem item;

    Audioplayer_1591387349_dd77c77a22_NoMetadataRunnable(Audioplayer_1591387349_dd77c77a22 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoFetcher();
        // Both the fetcher and the loader are cancelled before any field is written.
        this.activity.cancelMetadataLoader();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.removeTrackInfoDialog();
        // The flag is set before showDialog(2), in the same order MetadataCallback uses.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
