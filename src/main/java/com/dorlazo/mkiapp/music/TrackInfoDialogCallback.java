/*
 * Receives looked-up track metadata and fills the activity's track info fields. The title and
 * description come from the audio item, and artist, album and genre come from the metadata, or are
 * set to empty strings when it is null; the comment is always cleared. It then removes dialog 3
 * and the old track info dialog, marks the info ready, cancels the metadata loader and shows
 * dialog 2.
 */
package com.dorlazo.mkiapp.music;

final class TrackInfoDialogCallback implements MetadataCallback
{
    final Audioplayer_1591387243_786ec4f3d9 activity;
    final AudioItem audioItem;

    TrackInfoDialogCallback(Audioplayer_1591387243_786ec4f3d9 activity, AudioItem ai)
    {
        super();

        this.activity = activity;
        this.audioItem = ai;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoFetcher();
        //
        this.activity.infoTitle = this.audioItem.title;
        if (metadata != null)
        {
            this.activity.infoArtist = metadata.artist;
            this.activity.infoAlbum = metadata.album;
            this.activity.infoGenre = metadata.genre;
        }
        else
        {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.audioItem.description;

        this.activity.removeTrackInfoDialog();
        this.activity.trackInfoReady = true;

        this.activity.cancelMetadataLoader();
        this.activity.showDialog(2);
    }
}
