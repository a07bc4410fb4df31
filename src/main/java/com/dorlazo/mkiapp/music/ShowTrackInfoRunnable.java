package com.dorlazo.mkiapp.music;

/**
 * Shows track info with no lookup: the title and description come from the item, and all lookup
 * fields are emptied.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final Audioplayer_1591387243_786ec4f3d9 activity;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Audioplayer_1591387243_786ec4f3d9 activity, AudioItem audioItem)
    {
        super();

        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.cancelGetTrackInfo();
        this.activity.cancelSetTrackLink();
        //
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtworkUrl = "";
        this.activity.infoCollectionName = "";
        this.activity.infoTrackName = "";
        this.activity.infoLink = "";
        this.activity.infoDescription = this.audioItem.description;

        this.activity.cancelSetTrackInfo();
        // Set only after all info fields are assigned, before showDialog(2).
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
