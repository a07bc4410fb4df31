/*
 * Binds the shared player screen to its own playlist service. The playlist hooks forward to that
 * service's loaded-playlist holder and its load-intent builder. Each callback hook returns a new
 * object built with this screen and, where one is given, the item. trackInfoText lists genre where
 * the other audio screen lists year.
 */
package com.dorlazo.mkiapp.music;

import android.content.Intent;

/**
 * Player screen: lists the tracks of the playlist that its service, Audioplayer_1591387243_786ec4f3d9_PlaylistManager,
 * loads or expands, and shows a track's info on a long press.
 */
public class Audioplayer_1591387243_786ec4f3d9 extends PlayerActivity {
	/**
	 * The info fields are read by trackInfoText in the order given there.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	/**
	 * Visible in the package so the callback classes built below can reach it.
	 */
	boolean trackInfoReady;

	public Audioplayer_1591387243_786ec4f3d9() {
		super(Audioplayer_1591387243_786ec4f3d9_PlaylistManager.class, "com.example.mkiapp.music.Audioplayer_1591387243_786ec4f3d9.PlaylistManager.",
				"com.example.mkiapp.music.PlaylistManager.extra.");
	}

	@Override
	Playlist getPlaylist() {
		// Reads the service's static holder, so each screen backed by this service sees the same
		// playlist.
		return Audioplayer_1591387243_786ec4f3d9_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1591387243_786ec4f3d9_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1591387243_786ec4f3d9_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	TrackInfoFetcher.TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new TrackResultCallback(this, item);
	}

	@Override
	MetadataCallback metadataCallback(AudioItem item) {
		return new TrackInfoDialogCallback(this, item);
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
		// Pairs each label with a field in display order; the sixth line shows the description.
		return lines(R.string.label_title, infoTitle,
				R.string.label_artist, infoArtist,
				R.string.label_album, infoAlbum,
				R.string.label_genre, infoGenre,
				R.string.label_comment, infoComment,
				R.string.label_description, infoDescription);
	}
}
