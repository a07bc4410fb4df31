/*
 * Overrides the hooks of its base PlayerActivity for one player screen. Playlist reads, writes and
 * load intents go to static methods of Audioplayer_1591387473_36a6fb68a6_PlaylistManager. The
 * callback and runnable factories bind their helper to this activity and, where given, to one
 * AudioItem. The metadata callback and the no-metadata runnable fill the track fields from that
 * item and set trackInfoReady before they show dialog 2. The error runnable only drops dialog 3
 * and shows a toast.
 */
package com.dorlazo.mkiapp.music;

import android.content.Intent;

/**
 * Player screen: lists the tracks of the playlist that its service, Audioplayer_1591387473_36a6fb68a6_PlaylistManager,
 * loads or expands, and shows a track's info on a long press.
 */
public class Audioplayer_1591387473_36a6fb68a6 extends PlayerActivity {
	/**
	 * Filled per item by the metadata helpers. trackTitle comes from item.title and trackUrl from
	 * item.path. trackComment is always set to an empty string.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackUrl;
	boolean trackInfoReady;

	public Audioplayer_1591387473_36a6fb68a6() {
		super(Audioplayer_1591387473_36a6fb68a6_PlaylistManager.class, "com.dorlazo.mkiapp.music.Audioplayer_1591387473_36a6fb68a6.PlaylistManager.",
				"com.dorlazo.mkiapp.music.PlaylistManager.extra.");
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1591387473_36a6fb68a6_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1591387473_36a6fb68a6_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1591387473_36a6fb68a6_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	TrackInfoFetcher.TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audioplayer_1591387473_36a6fb68a6_TrackInfoCallback(this, item);
	}

	@Override
	MetadataCallback metadataCallback(AudioItem item) {
		return new Audioplayer_1591387473_36a6fb68a6_MetadataCallback(this, item);
	}

	@Override
	Runnable noMetadataRunnable(AudioItem item) {
		return new Audioplayer_1591387473_36a6fb68a6_NoMetadataRunnable(this, item);
	}

	@Override
	Runnable errorRunnable() {
		return new Audioplayer_1591387473_36a6fb68a6_ErrorRunnable(this);
	}

	@Override
	CharSequence trackInfoText() {
		// trackUrl is shown under the path label. A null metadata gives empty artist, album and
		// genre lines, not null values.
		return lines(R.string.label_title, trackTitle,
				R.string.label_artist, trackArtist,
				R.string.label_album, trackAlbum,
				R.string.label_genre, trackGenre,
				R.string.label_comment, trackComment,
				R.string.label_path, trackUrl);
	}
}
