package com.dorlazo.mkiapp.music;

/**
 * Told when the status of a cached URL changes.
 */
public interface StatusListener {
	void onStatusChange(String filename, CacheItem.Status status);
}
