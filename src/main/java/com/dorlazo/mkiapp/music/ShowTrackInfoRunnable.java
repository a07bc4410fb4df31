package com.dorlazo.mkiapp.music;

/**
 * Shows track info with no lookup: the title and description come from the item, and all lookup
 * fields are emptied.
 * For the player 1591387761 (path without metadata) only the title and location come from the
 * item, and the other fields are blanked so no earlier track's values remain.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final Audioplayer_1591387243_786ec4f3d9 activity;
    final AudioItem audioItem;
    final Audioplayer_1591387761_c7c9bdfd55 owner;

    ShowTrackInfoRunnable(Audioplayer_1591387243_786ec4f3d9 activity, AudioItem audioItem)
    {
        super();

        this.activity = activity;
        this.audioItem = audioItem;
        this.owner = null;
    }

    ShowTrackInfoRunnable(Audioplayer_1591387761_c7c9bdfd55 player,AudioItem ai) {
        owner = player;
        audioItem = ai;
        activity = null;
    }

    @Override
    public final void run()
    {
        if (owner != null) {
            owner.removeDialog(3);
            owner.cancelTrackInfoFetcher();
            owner.cancelMetadataLoader();
            owner.trackTitle = audioItem.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            owner.trackLocation = audioItem.path;
            owner.removeTrackInfoDialog();
            owner.trackInfoReady = true;
            owner.showDialog(2);
            return;
        }
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoFetcher();
        this.activity.cancelMetadataLoader();
        //
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.audioItem.description;

        this.activity.removeTrackInfoDialog();
        // Set only after all info fields are assigned, before showDialog(2).
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
