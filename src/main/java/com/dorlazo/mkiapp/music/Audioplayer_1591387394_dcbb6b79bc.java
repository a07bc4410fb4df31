/*
 * Binds the shared player screen to its own playlist service through the service's
 * current-playlist holder and load-intent builder. Its metadata callback copies the title and the
 * track number from the item and the artist, album and genre from the metadata. It blanks those
 * three when the metadata is null, clears the comment, sets showInfo and opens dialog 2.
 * trackInfoText lists these fields, ending with the track number.
 */
package com.dorlazo.mkiapp.music;

import android.content.Intent;

/**
 * Player screen: lists the tracks of the playlist that its service, Audioplayer_1591387394_dcbb6b79bc_PlaylistManager,
 * loads or expands, and shows a track's info on a long press.
 */
public class Audioplayer_1591387394_dcbb6b79bc extends PlayerActivity {
	String trackName;
	String artist;
	String album;
	String genre;
	String comment;
	/**
	 * Copied from the item's 1-based position; for example, the third entry of the playlist's
	 * files array gives 3.
	 */
	int trackNumber;
	/**
	 * Set true by the metadata callback just before dialog 2 is shown.
	 */
	boolean showInfo;

	public Audioplayer_1591387394_dcbb6b79bc() {
		super(Audioplayer_1591387394_dcbb6b79bc_PlaylistManager.class, "com.sampledev.mkiapp.music.Audioplayer_1591387394_dcbb6b79bc.PlaylistManager.",
				"com.sampledev.mkiapp.music.PlaylistManager.extra.");
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1591387394_dcbb6b79bc_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1591387394_dcbb6b79bc_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1591387394_dcbb6b79bc_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	TrackInfoFetcher.TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audioplayer_1591387394_dcbb6b79bc_TrackInfoCallback(this, item);
	}

	@Override
	MetadataCallback metadataCallback(AudioItem item) {
		return new Audioplayer_1591387394_dcbb6b79bc_MetadataCallback(this, item);
	}

	@Override
	Runnable noMetadataRunnable(AudioItem item) {
		return new Audioplayer_1591387394_dcbb6b79bc_NoMetadataRunnable(this, item);
	}

	@Override
	Runnable errorRunnable() {
		return new Audioplayer_1591387394_dcbb6b79bc_ErrorRunnable(this);
	}

	@Override
	CharSequence trackInfoText() {
		// Unlike the other pairs, the last one passes an int, the track number, rather than a
		// String.
		return lines(R.string.label_title, trackName,
				R.string.label_artist, artist,
				R.string.label_album, album,
				R.string.label_genre, genre,
				R.string.label_comment, comment,
				R.string.label_track_number, trackNumber);
	}
}
