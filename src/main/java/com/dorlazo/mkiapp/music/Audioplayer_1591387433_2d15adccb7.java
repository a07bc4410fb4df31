/*
 * Overrides the hooks of its base PlayerActivity for one player screen. Reading, setting and
 * loading the playlist go to static methods of Audioplayer_1591387433_2d15adccb7_PlaylistManager.
 * Each factory method returns a helper that holds this activity and, where one is given, the
 * AudioItem. The metadata callback and the no-metadata runnable fill the info fields, set
 * infoAvailable and then show dialog 2. The error runnable leaves the fields alone.
 */
package com.dorlazo.mkiapp.music;

import android.content.Intent;

/**
 * Player screen: lists the tracks of the playlist that its service, Audioplayer_1591387433_2d15adccb7_PlaylistManager,
 * loads or expands, and shows a track's info on a long press.
 */
public class Audioplayer_1591387433_2d15adccb7 extends PlayerActivity {
	/**
	 * The metadata helpers fill these for one item. infoComment becomes an empty string on both
	 * paths, and infoDescription always comes from the item's description.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	boolean infoAvailable;

	public Audioplayer_1591387433_2d15adccb7() {
		super(Audioplayer_1591387433_2d15adccb7_PlaylistManager.class, "com.example.mkiapp.music.Audioplayer_1591387433_2d15adccb7.PlaylistManager.",
				"com.example.mkiapp.music.PlaylistManager.extra.");
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1591387433_2d15adccb7_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1591387433_2d15adccb7_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1591387433_2d15adccb7_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	TrackInfoFetcher.TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audioplayer_1591387433_2d15adccb7_TrackInfoCallback(this, item);
	}

	@Override
	MetadataCallback metadataCallback(AudioItem item) {
		return new Audioplayer_1591387433_2d15adccb7_MetadataCallback(this, item);
	}

	@Override
	Runnable noMetadataRunnable(AudioItem item) {
		return new Audioplayer_1591387433_2d15adccb7_NoMetadataRunnable(this, item);
	}

	@Override
	Runnable errorRunnable() {
		return new Audioplayer_1591387433_2d15adccb7_ErrorRunnable(this);
	}

	@Override
	CharSequence trackInfoText() {
		// The label and value pairs keep a fixed order of title, artist, album, year, comment and
		// description. After a null metadata, artist, album and year are empty strings, not null.
		return lines(R.string.label_title, infoTitle,
				R.string.label_artist, infoArtist,
				R.string.label_album, infoAlbum,
				R.string.label_year, infoYear,
				R.string.label_comment, infoComment,
				R.string.label_description, infoDescription);
	}
}
