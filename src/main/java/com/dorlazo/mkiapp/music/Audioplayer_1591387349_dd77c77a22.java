/*
 * Binds the shared player screen to its own playlist service through the service's
 * current-playlist holder and load-intent builder. Its metadata callback and no-metadata runnable
 * fill the info fields, set showingTrackInfo and open dialog 2. Its track-info callback keeps
 * error messages only for codes -1 and -3. trackInfoText shows the track's path where the other
 * screens show a description.
 */
package com.dorlazo.mkiapp.music;

import android.content.Intent;

/**
 * Player screen: lists the tracks of the playlist that its service, Audioplayer_1591387349_dd77c77a22_PlaylistManager,
 * loads or expands, and shows a track's info on a long press.
 */
public class Audioplayer_1591387349_dd77c77a22 extends PlayerActivity {
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	/**
	 * Set to the item's path, the entry of the playlist's files array, by both the metadata
	 * callback and the no-metadata runnable.
	 */
	String infoPath;
	/**
	 * Set true by those callbacks just before dialog 2 is shown.
	 */
	boolean showingTrackInfo;

	public Audioplayer_1591387349_dd77c77a22() {
		super(Audioplayer_1591387349_dd77c77a22_PlaylistManager.class, "com.example.mkiapp.music.Audioplayer_1591387349_dd77c77a22.PlaylistManager.",
				"com.example.mkiapp.music.PlaylistManager.extra.");
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1591387349_dd77c77a22_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1591387349_dd77c77a22_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1591387349_dd77c77a22_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	TrackInfoFetcher.TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audioplayer_1591387349_dd77c77a22_TrackInfoCallback(this, item);
	}

	@Override
	MetadataCallback metadataCallback(AudioItem item) {
		return new Audioplayer_1591387349_dd77c77a22_MetadataCallback(this, item);
	}

	@Override
	Runnable noMetadataRunnable(AudioItem item) {
		return new Audioplayer_1591387349_dd77c77a22_NoMetadataRunnable(this, item);
	}

	@Override
	Runnable errorRunnable() {
		return new Audioplayer_1591387349_dd77c77a22_ErrorRunnable(this);
	}

	@Override
	CharSequence trackInfoText() {
		// The last line shows the path. infoComment is always "" after either callback, and
		// artist, album and genre are "" when there was no metadata.
		return lines(R.string.label_title, infoTitle,
				R.string.label_artist, infoArtist,
				R.string.label_album, infoAlbum,
				R.string.label_genre, infoGenre,
				R.string.label_comment, infoComment,
				R.string.label_path, infoPath);
	}
}
