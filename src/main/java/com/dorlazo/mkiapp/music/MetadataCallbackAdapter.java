package com.dorlazo.mkiapp.music;

/**
 * Fills the owner's track fields for one item, marks the info ready, then shows dialog 2.
 */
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
        Audioplayer_1591387761_c7c9bdfd55.access$5300(owner);
        owner.trackTitle = item.title;
        // Null metadata blanks artist, album and genre, so values from an earlier track do not
        // carry over.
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
        Audioplayer_1591387761_c7c9bdfd55.access$5100(owner);
        owner.trackInfoReady = true;
        Audioplayer_1591387761_c7c9bdfd55.access$5500(owner);
        owner.showDialog(2);
    }
}
