/*
 * Shows track info for an item without metadata. It closes dialog 3, cancels the fetcher and the
 * loader, and takes the title and description from the item. It blanks artist, album, year and
 * comment, then opens dialog 2.
 */
package com.dorlazo.mkiapp.music;

final class AudioPlayerNoMetadataRunnable implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioPlayerNoMetadataRunnable(final AudioPlayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoFetcher();
        this.activity.cancelMetadataLoader();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.removeTrackInfoDialog();
        // Set only after every field is filled and just before dialog 2 is shown.
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
