package com.dorlazo.mkiapp.music;

/**
 * Path without metadata. Only the title and location come from the item, and the other fields are
 * blanked so no earlier track's values remain.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1591387761_c7c9bdfd55 owner;

    ShowTrackInfoRunnable(Audioplayer_1591387761_c7c9bdfd55 player,AudioItem ai) {
        owner = player;
        item = ai;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1591387761_c7c9bdfd55.access$5300(owner);
        Audioplayer_1591387761_c7c9bdfd55.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackLocation = item.location;
        Audioplayer_1591387761_c7c9bdfd55.access$5100(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
