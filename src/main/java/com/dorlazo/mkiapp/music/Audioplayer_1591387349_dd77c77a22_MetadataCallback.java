/*
 * Receives fetched metadata for one AudioItem and fills the activity's track-info fields from the
 * item and the metadata. It closes dialog 3, cancels the track-info fetcher and, once the fields
 * are set, the metadata loader, then shows dialog 2.
 */
package com.dorlazo.mkiapp.music;

final class Audioplayer_1591387349_dd77c77a22_MetadataCallback implements MetadataCallback {
    final Audioplayer_1591387349_dd77c77a22 activity;
    final AudioItem item;

    Audioplayer_1591387349_dd77c77a22_MetadataCallback(Audioplayer_1591387349_dd77c77a22 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoFetcher();
        // The title and path always come from the captured item, never from the metadata.
        this.activity.infoTitle = this.item.title;
        // A null metadata gives empty strings, so the info fields are never left null.
        if (metadata != null) {
            this.activity.infoArtist = metadata.artist;
            this.activity.infoAlbum = metadata.album;
            this.activity.infoGenre = metadata.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment is always cleared, whatever metadata holds.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.removeTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        // Here the metadata loader is cancelled only after the fields are filled and the showing
        // flag is set.
        this.activity.cancelMetadataLoader();
        this.activity.showDialog(2);
    }
}
