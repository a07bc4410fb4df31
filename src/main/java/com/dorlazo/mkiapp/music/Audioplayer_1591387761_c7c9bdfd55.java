/*
 * Overrides the hooks of its base PlayerActivity with static methods of PlaylistManager for
 * reading, setting and loading the playlist. Each track-info hook gets its own helper built with
 * this activity: TrackInfoCallbackAdapter and MetadataCallbackAdapter per item,
 * ShowTrackInfoRunnable for the no-metadata hook, and TrackInfoErrorRunnable for the error hook.
 * trackInfoText lists six labelled fields.
 */
package com.dorlazo.mkiapp.music;

import android.content.Intent;

/**
 * Player screen: lists the tracks of the playlist that its service, PlaylistManager,
 * loads or expands, and shows a track's info on a long press.
 */
public class Audioplayer_1591387761_c7c9bdfd55 extends PlayerActivity {
	/**
	 * No code in this class writes these fields. It only reads them in trackInfoText.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackLocation;
	boolean trackInfoReady;

	public Audioplayer_1591387761_c7c9bdfd55() {
		super(PlaylistManager.class, "com.dorlazo.mkiapp.music.Audioplayer_1591387761_c7c9bdfd55.PlaylistManager.",
				"com.dorlazo.mkiapp.music.PlaylistManager.extra.");
	}

	@Override
	Playlist getPlaylist() {
		return PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	TrackInfoFetcher.TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new TrackInfoCallbackAdapter(this, item);
	}

	@Override
	MetadataCallback metadataCallback(AudioItem item) {
		return new MetadataCallbackAdapter(this, item);
	}

	@Override
	Runnable noMetadataRunnable(AudioItem item) {
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable errorRunnable() {
		return new TrackInfoErrorRunnable(this);
	}

	@Override
	CharSequence trackInfoText() {
		// trackLocation is shown under the path label, last of the six lines.
		return lines(R.string.label_title, trackTitle,
				R.string.label_artist, trackArtist,
				R.string.label_album, trackAlbum,
				R.string.label_genre, trackGenre,
				R.string.label_comment, trackComment,
				R.string.label_path, trackLocation);
	}
}
