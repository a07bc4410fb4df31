/*
 * Overrides the hooks of its base PlayerActivity for one player screen. Playlist reads, writes and
 * load intents go to static methods of Audioplayer_1591387706_9a557d0055_PlaylistManager. Each
 * factory returns a helper bound to this activity and, for the per-item hooks, to the AudioItem.
 * The metadata callback and the no-metadata runnable fill the metadata fields, set metadataReady
 * and show dialog 2. The error runnable only removes dialog 3 and shows a toast.
 */
package com.dorlazo.mkiapp.music;

import android.content.Intent;

/**
 * Player screen: lists the tracks of the playlist that its service, Audioplayer_1591387706_9a557d0055_PlaylistManager,
 * loads or expands, and shows a track's info on a long press.
 */
public class Audioplayer_1591387706_9a557d0055 extends PlayerActivity {
	/**
	 * Written for one item by the metadata helpers. Title and path always come from the item, and
	 * metadataComment is always set to an empty string.
	 */
	String metadataTitle;
	String metadataArtist;
	String metadataAlbum;
	String metadataGenre;
	String metadataComment;
	String metadataPath;
	boolean metadataReady;

	public Audioplayer_1591387706_9a557d0055() {
		super(Audioplayer_1591387706_9a557d0055_PlaylistManager.class, "com.exampledev.mkiapp.music.Audioplayer_1591387706_9a557d0055.PlaylistManager.",
				"com.exampledev.mkiapp.music.PlaylistManager.extra.");
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1591387706_9a557d0055_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1591387706_9a557d0055_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1591387706_9a557d0055_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	TrackInfoFetcher.TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audioplayer_1591387706_9a557d0055_TrackInfoCallback(this, item);
	}

	@Override
	MetadataCallback metadataCallback(AudioItem item) {
		return new Audioplayer_1591387706_9a557d0055_MetadataCallback(this, item);
	}

	@Override
	Runnable noMetadataRunnable(AudioItem item) {
		return new Audioplayer_1591387706_9a557d0055_NoMetadataRunnable(this, item);
	}

	@Override
	Runnable errorRunnable() {
		return new Audioplayer_1591387706_9a557d0055_ErrorRunnable(this);
	}

	@Override
	CharSequence trackInfoText() {
		// Fields are listed in the order title, artist, album, genre, comment and path, and each
		// is paired with its label resource.
		return lines(R.string.label_title, metadataTitle,
				R.string.label_artist, metadataArtist,
				R.string.label_album, metadataAlbum,
				R.string.label_genre, metadataGenre,
				R.string.label_comment, metadataComment,
				R.string.label_path, metadataPath);
	}
}
