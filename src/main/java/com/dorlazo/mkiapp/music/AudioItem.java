package com.dorlazo.mkiapp.music;

/**
 * One track of a playlist. path is the entry of the playlist's files array: an asset path, a file
 * or a URL.
 */
public class AudioItem {
	public final String path;
	public final String title;
	public final String description;
	public final String trackType;
	/** 1-based position in the playlist. */
	public final int trackNumber;

	public AudioItem(String path, String title, String description, String trackType, int trackNumber) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
		this.trackNumber = trackNumber;
	}

	@Override
	public String toString() {
		return title;
	}
}
