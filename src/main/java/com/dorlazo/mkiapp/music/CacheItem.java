package com.dorlazo.mkiapp.music;

/**
 * What the audio cache knows of one URL: its status, download progress, whether its file is
 * downloaded (or pinned), and the name of its file in the cache directory.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public Status status = Status.READY;
	public int progress;
	public boolean downloaded;
	public String fileName = "";

	/** The item of a URL that the cache does not track. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
