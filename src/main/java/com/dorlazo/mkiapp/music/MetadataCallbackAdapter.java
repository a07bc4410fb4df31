/*
 * Receives the metadata result for one AudioItem and fills the player's track fields: the item's
 * title and path, plus artist, album and genre from the metadata or empty strings when it is null.
 * It closes dialog 3 and the track-info dialog, stops the fetcher and metadata loader, marks the
 * info ready, then shows dialog 2.
 */
package com.dorlazo.mkiapp.music;

final class MetadataCallbackAdapter implements MetadataCallback {
    final AudioItem item;
    final Audioplayer_1591387761_c7c9bdfd55 owner;

    MetadataCallbackAdapter(Audioplayer_1591387761_c7c9bdfd55 player,AudioItem ai) {
        owner = player;
        item = ai;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.cancelTrackInfoFetcher();
        owner.trackTitle = item.title;
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackGenre = metadata.genre;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackLocation = item.path;
        owner.removeTrackInfoDialog();
        owner.trackInfoReady = true;
        owner.cancelMetadataLoader();
        owner.showDialog(2);
    }
}
