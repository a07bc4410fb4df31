/*
 * Binds the shared player screen to one playlist service. Each playlist and load hook forwards to
 * that service's static holder or its load-intent builder. The callback hooks return small classes
 * that fill this screen's track fields and set trackInfoReady before dialog 2 is shown.
 * trackInfoText reads those same fields back as labelled lines.
 */
package com.dorlazo.mkiapp.music;

import android.content.Intent;

/**
 * Player screen: lists the tracks of the playlist that its service, Audioplayer_1591387144_7dbf0b729d_PlaylistManager,
 * loads or expands, and shows a track's info on a long press.
 */
public class AudioPlayerActivity extends PlayerActivity {
	/**
	 * The track fields are filled by the metadata callback or the no-metadata runnable, and
	 * trackInfoText reads them.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackDescription;
	/**
	 * Set true by those callbacks only after every track field is filled.
	 */
	boolean trackInfoReady;

	public AudioPlayerActivity() {
		// Passes this screen's playlist service class and the two string prefixes to the base
		// screen.
		super(Audioplayer_1591387144_7dbf0b729d_PlaylistManager.class, "com.dorlazo.mkiapp.music.Audioplayer_1591387144_7dbf0b729d.PlaylistManager.",
				"com.dorlazo.mkiapp.music.PlaylistManager.extra.");
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1591387144_7dbf0b729d_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1591387144_7dbf0b729d_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1591387144_7dbf0b729d_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	TrackInfoFetcher.TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new AudioPlayerTrackInfoCallback(this, item);
	}

	@Override
	MetadataCallback metadataCallback(AudioItem item) {
		return new AudioPlayerMetadataCallback(this, item);
	}

	@Override
	Runnable noMetadataRunnable(AudioItem item) {
		return new AudioPlayerNoMetadataRunnable(this, item);
	}

	@Override
	Runnable errorRunnable() {
		return new AudioPlayerErrorRunnable(this);
	}

	@Override
	CharSequence trackInfoText() {
		// Pairs each label with a field in display order. After either callback runs, the comment
		// is always "" and the year is "" when there was no metadata.
		return lines(R.string.label_title, trackTitle,
				R.string.label_artist, trackArtist,
				R.string.label_album, trackAlbum,
				R.string.label_year, trackYear,
				R.string.label_comment, trackComment,
				R.string.label_description, trackDescription);
	}
}
