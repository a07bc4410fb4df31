package com.dorlazo.mkiapp.music;

/**
 * What the first track info step found: a source that the second step can read.
 */
public class TrackInfo {
	/** A local file, or a URL used as it is. */
	public final String path;

	public TrackInfo(String path) {
		this.path = path;
	}
}
