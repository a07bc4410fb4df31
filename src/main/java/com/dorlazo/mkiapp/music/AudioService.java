package com.dorlazo.mkiapp.music;

/**
 * The playing side's view of the playlists: the playlist services tell it what they loaded and
 * what they expanded.
 */
final class AudioService {
	/** The playlist to play from, as last loaded; null when it was replaced by an expansion. */
	private static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * before is the playlist as it was before expansion: when it is the one held, it is dropped,
	 * since its track list is no longer current.
	 */
	static void onPlaylistExpanded(Playlist before) {
		Playlist held = playlist;
		if (held != null && before != null && held.id.equals(before.id)) {
			playlist = null;
		}
	}

	static Playlist getPlaylist() {
		return playlist;
	}
}
