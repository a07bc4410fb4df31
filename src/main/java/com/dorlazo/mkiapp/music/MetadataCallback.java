package com.dorlazo.mkiapp.music;

/**
 * Second track info step's answer, on the UI thread: the track's tags, or null when none could be
 * read.
 */
public interface MetadataCallback {
	void onMetadata(TrackMetadata metadata);
}
